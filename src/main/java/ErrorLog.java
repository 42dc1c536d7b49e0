import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas. Screens paint into a persistent 240x320 off-screen image; paint copies it to
 * the display. Key downs go to a screen's keyPressed and keyReleased, key ups to its keyRepeated
 * (RaceScreen acts on keyReleased and clears a held key on keyRepeated).
 */
public final class ErrorLog extends Canvas {

    public static final Object lock = new Object();
    public static final Object syncObject = new Object();
    public static int paintRequests;
    public static boolean muted;
    public static boolean animating;

    /**
     * Screens draw here rather than on the display, so the last frame stays available for every
     * paint call.
     */
    public static final Image image = Image.createImage(240, 320);
    public static final Graphics graphics = image.getGraphics();
    public static final Graphics buffer = graphics;

    private static ErrorLog instance;
    private static long lastFrame;
    public static Screen current;

    public static final ErrorLog getInstance() {
        if (instance == null) {
            instance = new ErrorLog();
        }
        return instance;
    }

    public static final void setScreen(Screen screen) {
        // The old screen is hidden before the new one shows, under the same lock that input and
        // render take, so no event reaches a screen mid-switch.
        synchronized (lock) {
            if (current != null) {
                current.hide();
            }
            current = screen;
            screen.show();
        }
    }

    public static final void pause() {
        muted = true;
    }

    public static final void resume() {
        muted = false;
    }

    public static final void log(String where, Throwable t) {
        // Printing failures are dropped so logging cannot throw into its caller.
        try {
            System.out.println(where + ": " + t);
        } catch (Throwable ignored) {
        }
    }

    public final void render() {
        // lastFrame is stamped before painting, so the 20 ms pacing in update includes the paint
        // time.
        lastFrame = System.currentTimeMillis();
        synchronized (lock) {
            if (current != null) {
                current.paint2(graphics);
            }
        }
        if (isShown()) {
            repaint();
        } else {
            // A hidden canvas never gets paint, so the frame is counted as shown here and update
            // does not keep waiting for it.
            frameShown();
        }
    }

    /**
     * Paces the main loop like a phone's screen: at most one frame each 20 ms, and a short wait
     * while the last frame has not reached the screen, so the loop does not spin.
     */
    public final void update() {
        try {
            long wait;
            while ((wait = lastFrame + 20 - System.currentTimeMillis()) > 0) {
                syncObject.wait(wait);
            }
            // A frame not yet painted adds one more wait of at most 20 ms.
            if (paintRequests > 0) {
                syncObject.wait(20);
            }
        } catch (InterruptedException e) {
        }
    }

    private static void frameShown() {
        synchronized (syncObject) {
            // The count never goes below 0, also for paints the system requests on its own.
            if (paintRequests > 0) {
                paintRequests--;
            }
            syncObject.notifyAll();
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        frameShown();
    }

    protected final void keyPressed(int key) {
        synchronized (lock) {
            Screen screen = current;
            // Cleared before dispatch, so only a page change made by this key press is seen below.
            Device.navigationLocked = false;
            if (screen != null) {
                screen.keyPressed(key);
                // A key that moved to another screen or menu page is not passed on to it as held.
                if (screen == current && !Device.navigationLocked) {
                    screen.keyReleased(key);
                }
            }
        }
    }

    protected final void keyReleased(int key) {
        synchronized (lock) {
            if (current != null) {
                current.keyRepeated(key);
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (lock) {
            if (current != null) {
                current.pointerPressed(x, y);
            }
        }
    }

    protected final void pointerReleased(int x, int y) {
        synchronized (lock) {
            if (current != null) {
                current.pointerReleased(x, y);
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (lock) {
            if (current != null) {
                current.pointerDragged(x, y);
            }
        }
    }
}
