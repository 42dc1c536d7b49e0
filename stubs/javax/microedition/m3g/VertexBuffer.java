// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.VertexBuffer: keeps
// its arrays, scales, biases and default colour. Nothing is drawn by this package.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private float positionScale = 1.0F;
    private float[] positionBias = new float[3];
    private VertexArray[] texCoords = new VertexArray[2];   // two texture units
    private float[] texCoordScale = new float[2];
    private float[][] texCoordBias = new float[2][];
    private int defaultColor = 0xFFFFFFFF;

    /** bias null means no bias. */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) {
            throw new IllegalArgumentException("positions need 3 components");
        }
        if (bias != null && bias.length < 3) {
            throw new IllegalArgumentException();
        }
        // Vertex counts are not compared; JSR 184 rejects an array whose count differs from the
        // other arrays'.
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? new float[3] : new float[] { bias[0], bias[1], bias[2] };
    }

    /** bias null means no bias. */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= this.texCoords.length) {
            throw new IndexOutOfBoundsException();
        }
        if (texCoords != null && (texCoords.componentCount < 2 || texCoords.componentCount > 3
                || (bias != null && bias.length < texCoords.componentCount))) {
            throw new IllegalArgumentException();
        }
        this.texCoords[index] = texCoords;
        texCoordScale[index] = scale;
        texCoordBias[index] = bias == null ? null : bias.clone();
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
