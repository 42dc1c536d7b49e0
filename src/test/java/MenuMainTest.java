import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu: the intro is skipped, menu music is loaded, and the exit confirm quits on Yes. */
public class MenuMainTest {

    /** Starts with sound on, skips the intro and waits until the main menu takes keys. */
    static Config menuAfterIntro() {
        final Config menu = Game.startToMenu(true).menu;
        Game.press(Game.FIRE);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return menu.lastCameraMode == 21;
            }
        }, 3000);
        return menu;
    }

    /** Moves down the current list to the row and selects it. */
    static void open(Config menu, int row) {
        while (menu.selected != row) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void introSkipsAndExitConfirmQuits() {
        final App app = Game.startToMenu(true);
        final Config menu = app.menu;
        // the intro plays: the list is hidden and the soft keys are Skip and Exit
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return app.leftLabelIndex != 0;
            }
        }, 3000);
        assertFalse(app.introDone);
        assertFalse(menu.visible);
        assertEquals(App.commandStack[28], App.softKeyLabels[app.leftLabelIndex]);
        Game.press(Game.FIRE);
        assertTrue(app.introDone);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return menu.lastCameraMode == 21;
            }
        }, 3000);
        assertTrue(menu.visible);
        assertEquals(0, Config.screenId);
        assertEquals(App.commandStack[22], App.softKeyLabels[app.leftLabelIndex]);
        assertEquals(App.commandStack[11], App.softKeyLabels[app.rightLabelIndex]);
        // with sound on the menu tune is in slot 0 (muted on this host)
        assertTrue(SoundManager.getPlayer(0) instanceof SoundPlayer);

        // Exit asks; No returns to the row the menu was left from
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(22, Config.screenId);
        assertEquals(App.commandStack[81], menu.title);
        assertEquals(App.commandStack[32], menu.labels[0]);
        Game.press(Game.FIRE);
        assertEquals(0, Config.screenId);
        assertEquals(2, menu.selected);

        // Yes quits: the MIDlet is destroyed and the emulator's launcher takes the display
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        Game.press(Game.FIRE);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != app;
            }
        }, 5000);
        assertNotSame(App.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}
