// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64, REPLACE = 68;
    private int blending = REPLACE;

    public void setBlending(int mode) {
        blending = mode;
    }
}
