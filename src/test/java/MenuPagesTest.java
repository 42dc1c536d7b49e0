import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The text pages of the main menu: help pages scroll, About shows the version, best times; and
 * the list keys on a list with nothing to select.
 */
public class MenuPagesTest {

    static Config menu;

    static void select(int row) {
        MenuMainTest.open(menu, row);
    }

    /** Place (1..6) of the row drawn in the highlight colour on the best times page, 0 for none. */
    static int highlightedRow() {
        // Rows are 17 pixels apart from y 98 and are scanned 15 lines deep, 100 pixels from x 14.
        // The third row covers y 132 to 146. Alpha is masked off before the colour is compared.
        Game.frames(3);
        int[] px = new int[100];
        synchronized (ErrorLog.lock) {
            for (int row = 0; row < 6; row++) {
                for (int y = 98 + 17 * row; y < 98 + 17 * row + 15; y++) {
                    ErrorLog.image.getRGB(px, 0, 100, 14, y, 100, 1);
                    for (int i = 0; i < px.length; i++) {
                        if ((px[i] & 0xffffff) == 0xffd800) {
                            return row + 1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    static void startOnce() {
        if (menu == null) {
            menu = MenuMainTest.menuAfterIntro();
        }
    }

    @Test
    public void helpScrollsAboutShowsVersionBestTimesPlaceThePlayer() {
        startOnce();

        // Help: a page longer than the screen scrolls while the key is held, and stops at its end
        StringBuffer text = new StringBuffer("line 1");
        // Twenty lines, more than the page shows, so holding a key scrolls.
        for (int i = 2; i <= 20; i++) {
            text.append("\nline " + i);
        }
        App.commandStack[27] = text.toString();
        select(5);
        assertEquals(1, Config.screenId);
        select(0);
        assertEquals(20, Config.screenId);
        Game.frames(2);
        assertEquals(19, menu.lineCount);
        Game.down(Game.DOWN);
        Game.sleep(1500);
        Game.up(Game.DOWN);
        // Held for 1.5 s, the page reaches its end at offset 9 and stays there after the key is
        // released.
        assertEquals(9, menu.scrollOffset);
        Game.sleep(300);
        assertEquals(9, menu.scrollOffset);
        Game.press(Game.UP);
        // One press moves back one or two lines, not straight to the top.
        assertTrue(menu.scrollOffset < 9 && menu.scrollOffset >= 7);
        Game.down(Game.UP);
        Game.sleep(1500);
        Game.up(Game.UP);
        assertEquals(0, menu.scrollOffset);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(1, Config.screenId);
        assertEquals(0, menu.selected);
        select(2);
        assertEquals(19, Config.screenId);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, menu.selected);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Config.screenId);
        // Leaving returns to the main menu on the row that was opened.
        assertEquals(5, menu.selected);

        // About: the version line from the .jad, then the three lines of text 25
        select(6);
        assertEquals(18, Config.screenId);
        Game.frames(2);
        assertEquals("1.0.0", App.appVersion);
        assertEquals(3, menu.lineCount);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, menu.selected);

        // Best times: the five rivals with the player's 1:02.000 placed third on the first track
        App.gameState.bestTimes[0] = 62000;
        select(3);
        assertEquals(23, Config.screenId);
        assertEquals(3, highlightedRow());
        // There are six rows while the player is placed on the track, and five on tracks without a
        // time.
        assertEquals(6, menu.visibleLines);
        Game.press(Game.RIGHT);
        assertEquals(1, menu.selected);
        assertEquals(0, highlightedRow());
        assertEquals(5, menu.visibleLines);
        // From track 1, two presses wrap past 0 to track 5.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(5, menu.selected);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, Config.screenId);
        assertEquals(3, menu.selected);
    }

    /** Up and down stop after one turn of a list with no selectable row; an empty list keeps row 0. */
    @Test(timeout = 60000)
    public void upAndDownOnAListWithoutSelectableRows() {
        startOnce();
        // State 2 makes every row unselectable. The timeout ends the test if a key search never
        // stops.
        menu.selected = 2;
        for (int i = 0; i < menu.itemCount; i++) {
            menu.setState(2, i);
        }
        Game.press(Game.UP);
        assertEquals(2, menu.selected);
        Game.press(Game.DOWN);
        assertEquals(2, menu.selected);
        menu.clearItems();
        Game.press(Game.UP);
        assertEquals(0, menu.selected);
        Game.press(Game.DOWN);
        assertEquals(0, menu.selected);
        // The menu is shared with the other test through startOnce, so the emptied list is left
        // for screen 0.
        menu.goTo(0);
    }
}
