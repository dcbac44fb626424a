/**
 * Holds a body's position, velocity, mass, half size, type, optional orientation and listener. The
 * setters write into arrays that must already exist, and translate adds to velocity rather than to
 * position.
 */
public class SceneNode {

    public float[] position;
    public float mass;
    public float[] velocity;
    public float halfSize;
    public int type;
    public float[] orientation = null;
    public CommandListener2 listener = null;

    public void setPosition(final float x, final float y, final float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
    }

    public void setOrientation(final float x, final float y, final float z, final float w) {
        this.orientation[0] = x;
        this.orientation[1] = y;
        this.orientation[2] = z;
        this.orientation[3] = w;
    }

    public final void translate(final float x, final float y, final float z) {
        this.velocity[0] += x;
        this.velocity[1] += y;
        this.velocity[2] += z;
    }
}
