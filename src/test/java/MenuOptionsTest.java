import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** Options: volume (and the menu music with it), vibration and laps change, stay and are saved. */
public class MenuOptionsTest {

    /** Stands for the media player the host cannot give, and records what the game asks of it. */
    static final class Recorder implements InvocationHandler {
        /**
         * Starts as a loaded player that is not playing; level -1 shows that setLevel was never
         * called.
         */
        int state = Player.PREFETCHED;
        int level = -1;

        public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("start")) {
                state = Player.STARTED;
            } else if (m.getName().equals("stop")) {
                state = Player.PREFETCHED;
            } else if (m.getName().equals("setLevel")) {
                level = ((Integer) args[0]).intValue();
            }
            // Only int results are answered: getState gives the recorded state, every other int
            // method gives 0. A proxied method with another primitive return type, such as
            // boolean, would throw on the null returned here.
            return m.getReturnType() == int.class ? Integer.valueOf(m.getName().equals("getState") ? state : 0) : null;
        }
    }

    static Recorder record(SoundPlayer sound) throws Exception {
        Recorder r = new Recorder();
        // One proxy serves both interfaces, so the player and volume fields below share one
        // Recorder, and start, stop and setLevel all land in it.
        Object player = Proxy.newProxyInstance(Player.class.getClassLoader(),
                new Class[] { Player.class, VolumeControl.class }, r);
        for (String name : new String[] { "player", "volume" }) {
            Field f = SoundPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(sound, player);
        }
        sound.muted = false;
        return r;
    }

    static Config menu;

    static void open(int row) {
        MenuMainTest.open(menu, row);
    }

    @Test
    public void volumeVibrationAndLapsChangeAndStay() throws Exception {
        menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        Recorder music = record(SoundManager.getPlayer(0));
        Game.frames(3);
        // Level 2 is the starting level and plays at 70.
        assertEquals(2, App.gameState.musicLevel);
        assertEquals(Player.STARTED, music.state);
        assertEquals(70, music.level);

        open(4);
        assertEquals(6, Config.screenId);
        open(0);
        assertEquals(7, Config.screenId);
        // Volume: the list opens on the current level; High plays at 100, Off stops the music
        open(0);
        assertEquals(8, Config.screenId);
        assertEquals(2, menu.selected);
        // Row 3 of the volume list is High: level 3, played at 100.
        open(3);
        assertEquals(3, App.gameState.musicLevel);
        assertEquals(7, Config.screenId);
        Game.frames(3);
        assertEquals(100, music.level);
        assertEquals(Player.STARTED, music.state);
        // Opens the volume list again and picks row 0, Off.
        open(0);
        open(0);
        assertEquals(0, App.gameState.musicLevel);
        Game.frames(3);
        assertEquals(Player.PREFETCHED, music.state);

        // Vibration Off
        open(1);
        assertEquals(9, Config.screenId);
        assertEquals(0, menu.selected);
        open(1);
        assertFalse(App.gameState.vibrateOn);
        assertEquals(7, Config.screenId);
        assertEquals(1, menu.selected);

        // Laps: 5 laps
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, Config.screenId);
        open(1);
        assertEquals(11, Config.screenId);
        assertEquals(1, menu.selected);
        open(2);
        assertEquals(2, App.gameState.lapsOption);
        assertEquals(6, Config.screenId);

        // each list opens again on the value chosen, and the record holds them
        open(1);
        assertEquals(2, menu.selected);
        Game.press(Game.RIGHT_SOFT);
        open(0);
        open(0);
        assertEquals(0, menu.selected);
        Game.press(Game.RIGHT_SOFT);
        open(1);
        assertEquals(1, menu.selected);
        // Overwrites the live values, so only loadGame can bring the chosen ones back from the
        // record store.
        App.gameState.musicLevel = 2;
        App.gameState.vibrateOn = true;
        App.gameState.lapsOption = 1;
        assertTrue(app.loadGame());
        assertEquals(0, App.gameState.musicLevel);
        assertFalse(App.gameState.vibrateOn);
        assertEquals(2, App.gameState.lapsOption);
    }
}
