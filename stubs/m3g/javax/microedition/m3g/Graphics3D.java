// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** render fills the bound target with the World's background colour; meshes are not drawn. */
public class Graphics3D {
    public static final int DITHER = 4, TRUE_COLOR = 8;
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void render(World world) {
        Background background = world.getBackground();
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }
}
