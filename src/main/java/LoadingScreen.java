/*
 * Shows a status screen while a license check runs, then hands control to the next screen. show()
 * calls LicenseCheck.verify synchronously, stores the outcome in the static authorized and loaded
 * flags, and paint2 then draws one of three status lines over the splash image; before that it
 * draws a loading line. Keys are swallowed until loaded is set; after that a confirm key either
 * ends the app (not authorized) or sets finished, so the next paint2 switches to next. Pointer
 * taps are turned into the same key codes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Screen {

    private App app;
    private Screen next;
    private int selection;
    private Image splash;
    private boolean finished = false;

    public static final Font menuFont;
    /**
     * Static, so the outcome of one check is still seen by any later LoadingScreen instance.
     */
    public static boolean loaded = false;
    public static boolean authorized = false;

    /**
     * Counts paint2 calls that reach the end; the early switch to next does not count.
     */
    public int frames = 0;

    public LoadingScreen(App app, Screen next) {
        this.app = app;
        this.next = next;
        selection = 0;
        splash = App.flagImage;
        App.canvas.setFullScreenMode(true);
    }

    public void paint2(Graphics g) {
        // The white fill and setScreen happen before any status drawing, and the return keeps that
        // frame from drawing anything else.
        if (!LicenseCheck.valid || finished) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            app.setScreen(next);
            return;
        }
        if (loaded) {
            g.setColor(0x000000);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            int x = App.screenWidth / 2;
            int y = App.screenHeight / 3;
            int dy = 0;

            if (splash != null) {
                g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (authorized) {
                // Text starts 20 pixels below one third of the screen height, centred on x by its
                // value of half the width.
                y += 20; app.drawOutlinedText(CarUpgradeMenu.font, 0xE0E038, App.commandStack[152], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (LicenseCheck.message != null) {
                y += 20; app.drawOutlinedText(CarUpgradeMenu.font, 0x808020, App.commandStack[154], x, y, Graphics.TOP | Graphics.LEFT);
                y += 20; app.drawOutlinedText(CarUpgradeMenu.font, 0xE0E038, LicenseCheck.message, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                y += 20; app.drawOutlinedText(CarUpgradeMenu.font, 0xE0E038, App.commandStack[151], x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // loading license
            ErrorLog.buffer.setColor(0x000000);
            ErrorLog.buffer.fillRect(0, 0, App.screenWidth, App.screenHeight);
            int x = App.screenWidth / 2;
            int y = App.screenHeight / 3;
            int dy = 0;

            if (splash != null) {
                g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            String s = App.commandStack[153] + "...";

            // Selection 0 draws in bold menuFont; only pointer input changes selection on this
            // screen.
            Font font = selection == 0 ? menuFont : CarUpgradeMenu.font;
            y += 20; app.drawOutlinedText(font, 0xE0E038, s, x, y, Graphics.TOP | Graphics.LEFT);
        }

        app.drawCancelSoftKey();
        frames += 1;
    }

    public void keyReleased(int keyCode) {
    }

    public boolean keyPressed(int keyCode) {
        // Returning true while the check has not finished consumes every key, so the screen cannot
        // be left early.
        if (!loaded) {
            return true;
        }
        switch (keyCode) {
            case -6:
            case -5:
            // 53 is the key code of the '5' digit key.
            case 53:
                if (!authorized) {
                    app.notifyDestroyed();
                } else {
                    finished = true;
                }
                break;
        }
        return true;
    }

    public void keyRepeated(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
        x = 0;
        int dy = 0;
        int y0 = App.screenHeight / 3 + 20;

        // Bounds are strict: with screenHeight 320, y0 is 126, row 0 covers 127 to 145, row 1
        // covers 147 to 165, and y 146 selects neither.
        if (y > y0 && y < y0 + 20) {
            selection = 0;
        } else if (y > y0 + 20 && y < y0 + 40) {
            selection = 1;
        }
    }

    public void pointerReleased(final int x0, final int y) {
        // The bottom strip of a 320 by 240 layout acts as soft keys. The right half sends -7,
        // which matches no case in keyPressed, so only the left half acts.
        if (y > (320 - app.titleFont.lineHeight - 0)) {
            if (x0 > (240 / 2)) {
                keyPressed(-7);
            } else {
                keyPressed(-6);
            }
            return;
        }
        int x = 0;
        int dy = 0;
        int y0 = App.screenHeight / 3 + 20;
        // A tap on either 20-pixel row below y0 acts like the -6 confirm key.
        if (y > y0 && y < y0 + 40) {
            keyPressed(-6);
        }
    }

    public void pointerDragged(int x, int y) {
        x = 0;
        int dy = 0;
        int y0 = App.screenHeight / 3 + 20;
        if (y > y0 && y < y0 + 20) {
            selection = 0;
        } else if (y > y0 + 20 && y < y0 + 40) {
            selection = 1;
        }
    }

    public void show() {
        if (LicenseCheck.valid) {
            app.setPosition(0, 0);
            ErrorLog.buffer.setColor(0x000000);
            ErrorLog.buffer.fillRect(0, 0, App.screenWidth, App.screenHeight);
  
            int x = App.screenWidth / 2;
            int y = App.screenHeight / 3;
            int dy = 0;

            String s = App.commandStack[153] + "...";
            Font font = selection == 0 ? menuFont : CarUpgradeMenu.font;
            y += 20; app.drawOutlinedText(font, 0xE0E038, s, x, y, Graphics.TOP | Graphics.LEFT);

            boolean ok = false;

            try {
                // An exception from verify leaves ok false, so it is handled the same as a refused
                // license.
                ok = LicenseCheck.verify(app, false);
            } catch (Exception e) {
            }
            authorized = ok;
            if (authorized) {
                // setPosition gets (6, 0) after success and (3, 0) after failure.
                app.setPosition(6, 0);
            } else {
                app.setPosition(3, 0);
            }
            loaded = true;
        } else if (next != null) {
            authorized = true;
            loaded = true;
        }
    }

    public void hide() {
    }

    static {
        // Same face and size as the shared font, but bold, so it marks the selected line.
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL | Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);
    }
}
