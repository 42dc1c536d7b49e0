import static org.junit.Assert.*;

import org.junit.Test;

/** Behind the licence check: "Enable sound?" answered No turns the sound level off. */
public class SoundQuestionNoTest {

    @Test
    public void noTurnsSoundOff() {
        App app = Game.startToMenu(false);
        // Level 0 is Off in the volume list.
        assertEquals(0, App.gameState.musicLevel);
        assertSame(app.menu, ErrorLog.current);
    }
}
