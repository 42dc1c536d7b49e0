// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Graphics3D: keeps
// the bound target, viewport and camera and checks the calls, but draws nothing.
package javax.microedition.m3g;

public final class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private Transform cameraTransform;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    /** target: an lcdui Graphics or an Image2D; throws when a target is already bound. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if ((hints & ~(ANTIALIAS | DITHER | TRUE_COLOR | OVERWRITE)) != 0) {
            throw new IllegalArgumentException();
        }
        // Any non-null object is accepted here; JSR 184 throws IllegalArgumentException unless the
        // target is a Graphics or an Image2D.
        this.target = target;
    }

    /** Does nothing when no target is bound. */
    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** camera and transform may be null. */
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    /** background null clears to the defaults. */
    public void clear(Background background) {
        // Only checks the target; JSR 184 clears the colour and depth buffers here.
        checkTarget();
    }

    /** The world's active camera must be in the world. */
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        checkTarget();
        Node n = world.getActiveCamera();
        while (n != null && n != world) {
            n = n.parent;
        }
        if (n == null) {
            throw new IllegalStateException("no active camera in the world");
        }
    }

    /** Needs a camera set with setCamera. */
    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        checkTarget();
        if (camera == null) {
            throw new IllegalStateException("no camera");
        }
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
