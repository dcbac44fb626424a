// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128, DIRECTIONAL = 129;
    private int mode = DIRECTIONAL, color = 0xFFFFFF;
    private float intensity = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
