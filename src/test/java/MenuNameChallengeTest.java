import static org.junit.Assert.*;

import org.junit.Test;

/** Challenges ask for the name first (typed with the keypad, kept), then list the challenges and their info pages. */
public class MenuNameChallengeTest {

    static String name() {
        return new String(Config.nameBuffer);
    }

    @Test
    public void nameIsTypedAndKeptThenChallengeInfoPagesOpen() {
        Config menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        assertFalse(App.gameState.nameEntered);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // no name yet: the name entry opens with the default name
        assertEquals(25, Config.screenId);
        assertEquals("Player", name());

        // '*' deletes at the cursor; a blank name is refused
        for (int i = 0; i < 6; i++) {
            Game.press(Game.STAR);
        }
        assertEquals("      ", name());
        Game.press(Game.FIRE);
        assertEquals(25, Config.screenId);
        assertFalse(App.gameState.nameEntered);

        // multi-tap: 2 gives A (the first slot is upper case), 2 again B; after a pause the
        // cursor moves on, in lower case: 3 3 gives e, '#' makes it E
        Game.press('2');
        assertEquals('A', Config.nameBuffer[0]);
        Game.press('2');
        assertEquals('B', Config.nameBuffer[0]);
        Game.sleep(1700);
        Game.press('3');
        Game.press('3');
        assertEquals('e', Config.nameBuffer[1]);
        Game.press(Game.HASH);
        assertEquals('E', Config.nameBuffer[1]);
        // a group runs through its letters and digit to a blank; '*' deletes and steps back
        Game.press(Game.RIGHT);
        for (int i = 0; i < 5; i++) {
            Game.press('9');
        }
        assertEquals('9', Config.nameBuffer[2]);
        Game.press('9');
        assertEquals(' ', Config.nameBuffer[2]);
        Game.press('4');
        assertEquals('g', Config.nameBuffer[2]);
        Game.press(Game.STAR);
        assertEquals("BE    ", name());
        // accepted with the (blinking) cursor on a blank slot
        Game.press(Game.RIGHT);
        Game.sleep(600);
        Game.press(Game.FIRE);
        assertTrue(App.gameState.nameEntered);
        assertEquals("BE    ", new String(App.gameState.playerName));
        App.gameState.nameEntered = false;
        App.gameState.playerName = new char[0];
        app.loadGame();
        assertTrue(App.gameState.nameEntered);
        assertEquals("BE    ", new String(App.gameState.playerName));

        // the challenge list, then each row's info page; back returns to the row
        assertEquals(2, Config.screenId);
        assertEquals(App.commandStack[43], menu.labels[1]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(26, Config.screenId);
        Game.frames(2);
        assertEquals(7, menu.lineCount);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, Config.screenId);
        assertEquals(1, menu.selected);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Config.screenId);
        assertEquals(2, menu.selected);

        // the name is not asked again; select on an info page starts that challenge
        Game.press(Game.FIRE);
        assertEquals(2, Config.screenId);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(26, Config.screenId);
        Game.press(Game.FIRE);
        assertNull(app.menu);
        assertTrue(ErrorLog.current == app.screenState || ErrorLog.current == app.stage);
        assertEquals(3, app.stage.trackIndex);
    }
}
