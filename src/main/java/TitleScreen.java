import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu that either offers the two start choices or a three-line save-failed notice; saveFailed
 * is set when saving the game fails or throws.
 */
public final class TitleScreen implements Screen {

    private App app;
    private Screen next;
    private int selection;
    private Image splash;
    private boolean saveFailed;
    private boolean dismissed = false;

    public static final Font menuFont;

    public TitleScreen(App app, Screen next) {
        this.app = app;
        this.next = next;
        selection = 0;
        splash = App.flagImage;
        try {
            saveFailed = !app.saveGame();
        } catch (Throwable e) {
            saveFailed = true;
        }
        App.canvas.setFullScreenMode(true);
    }

    public void paint2(Graphics g) {
        // Skips straight to the next screen when sound is unavailable and the save did not fail, or
        // once a choice was confirmed; the white fill covers the frame while switching.
        if (!App.soundAvailable && !saveFailed || dismissed) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            app.setScreen(next);
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        int x = App.screenWidth / 2;
        int y = App.screenHeight / 3;
        int dy = 0;

        if (splash != null) {
            g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (saveFailed) {
            app.drawOutlinedText(CarUpgradeMenu.font, 0xFF0000, App.commandStack[116], x, y, Graphics.TOP | Graphics.LEFT); y += 20;
            app.drawOutlinedText(CarUpgradeMenu.font, 0xFF0000, App.commandStack[117], x, y, Graphics.TOP | Graphics.LEFT); y += 20;
            app.drawOutlinedText(CarUpgradeMenu.font, 0xFF0000, App.commandStack[118], x, y, Graphics.TOP | Graphics.LEFT); y += 20;
        } else {

            app.drawOutlinedText(CarUpgradeMenu.font, 0xFFFF40, App.commandStack[34], x, y, Graphics.TOP | Graphics.LEFT); y += 20;

            // The selected row uses the bold menu font and the bright colour, the other row the
            // plain font and the dim colour.
            Font font = selection == 0 ? menuFont : CarUpgradeMenu.font;
            app.drawOutlinedText(font, selection == 0 ? 0xE0E038 : 0x808020, App.commandStack[31], x, y, Graphics.TOP | Graphics.LEFT); y += 20;

            font = selection == 1 ? menuFont : CarUpgradeMenu.font;
            app.drawOutlinedText(font, selection == 1 ? 0xE0E038 : 0x808020, App.commandStack[32], x, y, Graphics.TOP | Graphics.LEFT); y += 20;
        }

        // Rows start one third down and step 20 pixels; the pointer handlers rely on this same
        // layout.
        y = 0;

        app.drawCancelSoftKey();
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * Soft keys end the app; select keys confirm, and up/down keys flip between the two rows.
     * Always reports the key as handled.
     */
    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
            case -100:
            case -7:
                app.notifyDestroyed();
                break;
            case -6:
            case -5:
            case 53:
                // Only the left soft key leaves the save-failed notice, showing the menu on the next
                // paint.
                if (saveFailed) {
                    if (keyCode == -6) {
                        app.setPosition(1, 3);
                        saveFailed = false;
                    }
                } else {
                    // Row 1 sets sound level 0; row 0 sets level 1 only when the level is 0,
                    // otherwise it keeps the current level.
                    if (selection == 1) {
                        app.setSoundLevel(0);
                    } else if (App.gameState.musicLevel == 0) {
                        app.setSoundLevel(1);
                    }
                    dismissed = true;
                }
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                selection = (selection + 1) % 2;
                break;
        }
        return true;
    }

    public void keyRepeated(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
        x = 0;
        int dy = 0;
        // Row 0 spans y0 to y0+20 and row 1 y0+20 to y0+40; with a 320-pixel screen y0 is 126.
        // Touches exactly on a boundary select nothing.
        int y0 = App.screenHeight / 3 + 20;

        if (y > y0 && y < y0 + 20) {
            selection = 0;
        } else if (y > y0 + 20 && y < y0 + 40) {
            selection = 1;
        }
    }

    public void pointerReleased(final int x0, final int y) {
        // The soft-key strip uses a fixed 240x320 layout, not the real screen size: the right half
        // acts as the right soft key, the left half as the left.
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
        // A tap on either menu row confirms the row chosen by the earlier press or drag.
        if (!saveFailed && y > y0 && y < y0 + 40) {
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
        if (saveFailed) {
            // Sets the soft-key position differently for the save-failed notice and the menu.
            app.setPosition(4, 5);
        } else {
            app.setPosition(1, 3);
        }
        ErrorLog.animating = true;
    }

    public void hide() {
    }

    static {
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL | Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);
    }
}
