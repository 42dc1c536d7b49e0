// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Appearance: keeps
// its polygon mode and textures. Nothing is drawn by this package.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[2];   // two texture units, as on most devices

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }
}
