// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int count, components;
    final int[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        count = numVertices;
        components = numComponents;
        values = new int[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] source) {
        for (int i = 0; i < numVertices * components; i++) values[firstVertex * components + i] = source[i];
    }
}
