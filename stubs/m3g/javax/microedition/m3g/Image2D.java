// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;
    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
