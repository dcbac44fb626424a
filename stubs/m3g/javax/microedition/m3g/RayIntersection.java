// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class RayIntersection {
    Node intersected;
    float distance;
    final float[] ray = new float[6];

    public Node getIntersected() {
        return intersected;
    }

    public float getDistance() {
        return distance;
    }

    /** Origin in 0..2, unit direction in 3..5. */
    public void getRay(float[] out) {
        System.arraycopy(ray, 0, out, 0, 6);
    }
}
