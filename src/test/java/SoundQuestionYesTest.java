import static org.junit.Assert.*;

import org.junit.Test;

/** Behind the licence check: "Enable sound?" answered Yes, then the splashes and the main menu. */
public class SoundQuestionYesTest {

    @Test
    public void yesTurnsSoundOnAndTheMenuFollowsTheSplashes() {
        App app = Game.start(true);
        Game.waitForScreen(TitleScreen.class);
        // Cleared first, so the 1 below can only come from the Yes answer.
        App.gameState.musicLevel = 0;
        long logo = System.currentTimeMillis();
        Game.press(Game.FIRE);
        assertEquals(1, App.gameState.musicLevel);

        Game.waitForScreen(TimedScreen.class);
        final Screen first = ErrorLog.current;
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return ErrorLog.current != first;
            }
        }, 5000);
        assertTrue(ErrorLog.current instanceof TimedScreen);
        long scene = System.currentTimeMillis();
        // The first splash lasts at least 2 s from the answer, and the second at least 2.4 s.
        assertTrue(scene - logo >= 2000);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return ErrorLog.current instanceof Config;
            }
        }, 5000);
        assertTrue(System.currentTimeMillis() - scene >= 2400);

        Config menu = app.menu;
        assertEquals(App.commandStack[54], menu.title);
        // Seven rows; the first and last labels come from commandStack[35] and commandStack[15].
        assertEquals(7, menu.itemCount);
        assertEquals(App.commandStack[35], menu.labels[0]);
        assertEquals(App.commandStack[15], menu.labels[6]);
    }
}
