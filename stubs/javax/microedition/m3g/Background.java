// Stand-in for the JSR 184 (Mobile 3D Graphics) class javax.microedition.m3g.Background: keeps
// its clear colour and clear flag. Nothing is drawn by this package.
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color;                      // ARGB, default transparent black
    private boolean colorClearEnabled = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
