import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Standings after the sixth race of a cup: the pages turn left and right, leaving shows the trophy, which returns. */
public class MenuTrophyTest {

    static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test
    public void standingsPagesThenTrophyAndBack() throws Exception {
        Config menu = MenuMainTest.menuAfterIntro();
        // as the sixth race of the first cup leaves it: rival 1 won every race, the player second
        App.gameState.nameEntered = true;
        App.gameState.difficulty = 1;
        // Six races of the cup are done. In each one the player (team 0) is second, team 1 first,
        // and every other team places at its number plus one.
        App.gameState.raceIndex = 6;
        for (int race = 0; race < 6; race++) {
            for (int team = 0; team < 6; team++) {
                App.gameState.placements[team][race] = team == 0 ? 2 : team == 1 ? 1 : team + 1;
            }
        }
        // Leaving the standings shows the trophy only while this is set.
        menu.trophyPending = true;

        // Main menu row 1, then row 2 of screen 3, opens the standings.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, Config.screenId);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(24, Config.screenId);
        // opens on the last race; right runs through challenges and the first cup, then wraps
        assertEquals(1, menu.selected);
        // There are four pages, going 1, 2, 3, 0 and back to 1.
        int[] right = { 2, 3, 0, 1 };
        for (int i = 0; i < right.length; i++) {
            Game.press(Game.RIGHT);
            assertEquals(right[i], menu.selected);
        }
        int[] left = { 0, 3, 2 };
        for (int i = 0; i < left.length; i++) {
            Game.press(Game.LEFT);
            assertEquals(left[i], menu.selected);
        }
        assertEquals(2, menu.rankOf(1));

        // leaving shows the first cup's trophy with the player's place; the menu and its music stop
        Game.press(Game.RIGHT_SOFT);
        assertTrue(ErrorLog.current instanceof TrophyScene);
        assertEquals(1, field(ErrorLog.current, "cup"));
        assertEquals(2, field(ErrorLog.current, "rank"));
        Game.frames(3);
        assertNull(SoundManager.getPlayer(0));

        // select returns to the menu, which loads its tune again; leaving again gives no second trophy
        Game.press(Game.FIRE);
        assertSame(menu, ErrorLog.current);
        Game.frames(3);
        assertTrue(SoundManager.getPlayer(0) instanceof SoundPlayer);
        // The trophy is no longer pending, so leaving goes straight to screen 3 on row 2.
        Game.press(Game.RIGHT_SOFT);
        assertSame(menu, ErrorLog.current);
        assertEquals(3, Config.screenId);
        assertEquals(2, menu.selected);
    }
}
