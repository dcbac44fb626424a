// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

/** The skeleton group hangs under the mesh; vertices are not deformed by the bones. */
public class SkinnedMesh extends Mesh {
    private final Group skeleton;

    public SkinnedMesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Group skeleton) {
        super(vertices, triangles, appearance);
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    public Group getSkeleton() {
        return skeleton;
    }

    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
        // The API's argument checks; the binding itself deforms nothing here.
        if (weight <= 0 || numVertices <= 0) throw new IllegalArgumentException("weight and count must be positive");
    }
}
