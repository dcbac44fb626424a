/**
 * Type 0 scene node with a radius. Its constructor allocates fresh position and velocity arrays,
 * and orientation stays null.
 */
public final class SpinningNode extends SceneNode {

    public float radius;

    public SpinningNode(final CommandListener2 listener, final float halfSize, final float radius, final float mass) {
        this.type = 0;
        this.halfSize = halfSize;
        this.radius = radius;
        this.listener = listener;
        this.position = new float[3];
        this.velocity = new float[3];
        this.mass = mass;
    }
}
