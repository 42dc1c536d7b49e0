// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.PolygonMode.
// Nothing is drawn by this package.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    private int culling = CULL_BACK;
    private boolean perspectiveCorrection;

    public void setCulling(int mode) {
        if (mode != CULL_BACK && mode != CULL_FRONT && mode != CULL_NONE) {
            throw new IllegalArgumentException();
        }
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
