public class SceneNode {

    public float[] position;
    public float scale;
    public float[] velocity;
    public float angle;
    public int type;
    public float[] color = null;
    public CommandListener2 listener = null;

    public void setPosition(final float x, final float y, final float z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
    }

    public void setColor(final float r, final float g, final float b, final float a) {
        this.color[0] = r;
        this.color[1] = g;
        this.color[2] = b;
        this.color[3] = a;
    }

    public final void translate(final float x, final float y, final float z) {
        this.velocity[0] += x;
        this.velocity[1] += y;
        this.velocity[2] += z;
    }
}
