public final class SpinningNode extends SceneNode {

    public float spinSpeed;

    public SpinningNode(final CommandListener2 listener, final float rotationSpeed, final float angle, final float scale) {
        this.type = 0;
        this.angle = rotationSpeed;
        this.spinSpeed = angle;
        this.listener = listener;
        this.position = new float[3];
        this.velocity = new float[3];
        this.angle = rotationSpeed;
        this.scale = scale;
    }
}
