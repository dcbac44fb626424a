// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private final Texture2D[] textures = new Texture2D[2];
    private CompositingMode compositingMode;
    private Material material;
    private PolygonMode polygonMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }
}
