import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window (one start per test JVM) and
 * presses its keys through the canvas, as the emulator's key events do.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet; behind the licence check when asked, by switching the check off. */
    static App start(boolean behindLicenceCheck) {
        if (behindLicenceCheck) {
            LicenseCheck.valid = false;
        }
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/resources/game.jad", "App" });
        waitUntil(new Condition() {
            public boolean holds() {
                return App.instance != null && ErrorLog.current != null;
            }
        }, 10000);
        return App.instance;
    }

    /** Starts behind the licence check, answers the sound question and waits for the menu. */
    static App startToMenu(boolean sound) {
        final App app = start(true);
        waitForScreen(TitleScreen.class);
        press(sound ? FIRE : DOWN);
        if (!sound) {
            press(FIRE);
        }
        waitUntil(new Condition() {
            public boolean holds() {
                return ErrorLog.current == app.menu;
            }
        }, 10000);
        return app;
    }

    static void waitForScreen(final Class type) {
        waitUntil(new Condition() {
            public boolean holds() {
                return type.isInstance(ErrorLog.current);
            }
        }, 10000);
    }

    static void waitUntil(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; screen is " + ErrorLog.current);
            }
            sleep(20);
        }
    }

    static void press(int key) {
        down(key);
        up(key);
    }

    static void down(int key) {
        App.canvas.keyPressed(key);
        frames(2);
    }

    static void up(int key) {
        App.canvas.keyReleased(key);
        frames(2);
    }

    /** Waits until n more frames have been painted. */
    static void frames(int n) {
        sleep(n * 40);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
