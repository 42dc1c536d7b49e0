// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.TriangleStripArray:
// keeps the explicit indices and strip lengths. Nothing is drawn by this package.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private int[] indices;
    private int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            total += stripLengths[i];
        }
        if (stripLengths.length == 0 || indices.length < total) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < total; i++) {
            // Unlike JSR 184, indices above 65535 pass.
            if (indices[i] < 0) {
                throw new IllegalArgumentException("negative index");
            }
        }
        this.indices = new int[total];
        System.arraycopy(indices, 0, this.indices, 0, total);
        this.stripLengths = stripLengths.clone();
    }
}
