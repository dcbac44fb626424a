// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;

    /** This node's transform in the space of the root of its tree. */
    Transform toRoot() {
        Transform t = new Transform();
        getCompositeTransform(t);
        for (Node p = parent; p != null; p = p.parent) {
            Transform pt = new Transform();
            p.getCompositeTransform(pt);
            pt.postMultiply(t);
            t = pt;
        }
        return t;
    }
}
