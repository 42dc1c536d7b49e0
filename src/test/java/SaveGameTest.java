import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Progress and settings go to the record store and come back, each value in its own field. */
public class SaveGameTest {

    @Test
    public void everySavedValueComesBackFromTheRecordStoreAndResetGivesDefaults() {
        App app = Game.startToMenu(true);
        SaveData s = App.gameState;
        // Each value differs from its default, so a field that is not saved, or comes back in
        // another field's place, fails below.
        app.setSoundLevel(3);
        app.setLaps(2);
        app.setCanStop(false);
        app.setVibrateOn(false);
        app.setDirty(false);
        app.setDifficulty(1);
        app.setTierA(4);
        app.setTierB(2);
        app.setTierC(5);
        s.raceIndex = 7;
        s.coins = 1234;
        s.playerName = "Tester".toCharArray();
        s.nameEntered = true;
        s.placements[2][6] = 3;
        s.careerOver = true;
        s.bestTimes[4] = 61230;
        s.bestPoints[4] = 500;
        s.bestScores[1] = 800;
        s.bestSpeeds[1] = 64;
        s.controlsHelpPending = false;
        assertTrue(app.saveGame());

        // A fresh SaveData, so every value checked must come from the record store.
        App.gameState = new SaveData();
        assertTrue(app.loadGame());
        SaveData l = App.gameState;
        assertEquals(3, l.musicLevel);
        assertEquals(2, l.lapsOption);
        assertFalse(l.musicOn);
        assertFalse(l.vibrateOn);
        assertFalse(l.dirty);
        assertEquals(1, l.difficulty);
        assertEquals(4, l.tierA);
        assertEquals(2, l.tierB);
        assertEquals(5, l.tierC);
        assertEquals(7, l.raceIndex);
        assertEquals(1234, l.coins);
        assertEquals("Tester", new String(l.playerName));
        assertTrue(l.nameEntered);
        assertEquals(3, l.placements[2][6]);
        assertTrue(l.careerOver);
        assertEquals(61230, l.bestTimes[4]);
        assertEquals(500, l.bestPoints[4]);
        assertEquals(800, l.bestScores[1]);
        assertEquals(64, l.bestSpeeds[1]);
        assertFalse(l.controlsHelpPending);

        // Reset gives the defaults, not the values just loaded.
        app.resetGame();
        s = App.gameState;
        assertEquals(2, s.musicLevel);
        assertEquals(1, s.lapsOption);
        assertEquals(-1, s.raceIndex);
        assertEquals(-1, s.difficulty);
        assertEquals(0, s.coins);
        assertEquals(App.commandStack[86], new String(s.playerName));
        assertFalse(s.nameEntered);
        assertTrue(s.controlsHelpPending);
        assertEquals(0, Arrays.stream(s.placements[0]).sum());
    }
}
