// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public static final int LINEAR = 176, SLERP = 177;
    private final int[] times;
    private final float[][] values;
    private final int interpolation;
    private int duration;

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        // As the API requires, spherical interpolation takes quaternions, four components.
        if (interpolation == SLERP && numComponents != 4) throw new IllegalArgumentException("SLERP needs 4 components");
        times = new int[numKeyframes];
        values = new float[numKeyframes][];
        this.interpolation = interpolation;
    }

    public void setKeyframe(int index, int time, float[] value) {
        times[index] = time;
        values[index] = value;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
