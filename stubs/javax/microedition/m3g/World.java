// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.World: a Group with
// an active camera and a background. Nothing is drawn by this package. Unlike the spec, a World
// may be added to a Group: Loader's placeholder scene is a World for every file, also where the
// real file's root would be a Group that the game adds to its scene.
package javax.microedition.m3g;

public class World extends Group {

    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }
}
