// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Mesh with one
// submesh: it keeps its vertex buffer, index buffer and appearance. Nothing is drawn by this package.
package javax.microedition.m3g;

public class Mesh extends Node {

    private VertexBuffer vertices;
    private IndexBuffer submesh;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        this.appearance = appearance;
    }
}
