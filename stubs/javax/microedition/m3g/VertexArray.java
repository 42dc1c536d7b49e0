// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.VertexArray: keeps the
// vertex attribute values. Nothing is drawn by this package.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    final int vertexCount;
    final int componentCount;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (values == null) {
            throw new NullPointerException();
        }
        // A byte array gives IllegalArgumentException here; JSR 184 throws IllegalStateException.
        if (componentSize != 2 || numVertices < 0) {
            throw new IllegalArgumentException();
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount
                || values.length < numVertices * componentCount) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
