import static org.junit.Assert.*;

import org.junit.Test;

/** The program's own start: the licence check applies and refuses, and the start stops there. */
public class LicenceRefusalTest {

    @Test
    public void startEndsAtTheRefusal() {
        Game.start(false);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return LoadingScreen.loaded;
            }
        }, 10000);
        assertFalse(LoadingScreen.authorized);
        Game.sleep(500);
        assertTrue(ErrorLog.current instanceof LoadingScreen);
        // the soft key offered is Exit
        assertEquals(3, App.instance.leftLabelIndex);
    }
}
