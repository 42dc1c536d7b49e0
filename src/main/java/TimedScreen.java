import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;

/**
 * Shows an image, or a .m3g scene, for a fixed time from show(), then sets the next screen.
 */
public final class TimedScreen implements Screen {

    private App app;
    private String res;
    private int ms;
    private boolean isM3g;
    private Screen next;
    private Image image;
    private World scene;
    private long start;

    public TimedScreen(App app, String res, int ms, boolean isM3g, Screen next) {
        this.app = app;
        this.res = res;
        this.ms = ms;
        this.isM3g = isM3g;
        this.next = next;
    }

    public void show() {
        app.setPosition(0, 0);
        if (isM3g) {
            scene = (World) Resources.loadObject3D(res);
        } else {
            image = Resources.loadImage(res);
        }
        start = System.currentTimeMillis();
    }

    public void hide() {
        image = null;
        scene = null;
    }

    public void paint2(Graphics g) {
        if (System.currentTimeMillis() - start >= ms) {
            app.setScreen(next);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        if (image != null) {
            g.drawImage(image, App.screenWidth / 2, App.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (scene != null) {
            try {
                App.g3D.bindTarget(g);
                App.g3D.render(scene);
            } finally {
                App.g3D.releaseTarget();
            }
        }
    }

    public void keyReleased(int key) {
    }

    public boolean keyPressed(int key) {
        return true;
    }

    public void keyRepeated(int key) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }
}
