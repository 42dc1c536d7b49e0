import static org.junit.Assert.*;

import org.junit.Test;

/** Career: difficulty, upgrades bought or refused, new career asks and resets, the career's first race. */
public class MenuCareerTest {

    static Config menu;

    static void open(int row) {
        MenuMainTest.open(menu, row);
    }

    @Test
    public void difficultyUpgradesNewCareerAndStart() {
        menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        App.gameState.nameEntered = true;

        // the first career asks the difficulty, then offers the challenges or the start
        open(1);
        assertEquals(10, Config.screenId);
        assertEquals(1, menu.selected);
        open(2);
        assertEquals(2, App.gameState.difficulty);
        assertEquals(17, Config.screenId);
        open(0);
        assertEquals(2, Config.screenId);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(17, Config.screenId);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, Config.screenId);
        assertEquals(App.commandStack[41], menu.labels[1]);

        // Upgrades: No buys nothing, Yes buys the engine for $500, the next tier ($1500) is refused
        App.gameState.coins = 600;
        open(1);
        assertEquals(12, Config.screenId);
        open(0);
        assertEquals(13, Config.screenId);
        open(1);
        assertEquals(12, Config.screenId);
        assertEquals(600, App.gameState.coins);
        open(0);
        open(0);
        assertEquals(12, Config.screenId);
        assertEquals(100, App.gameState.coins);
        assertEquals(1, App.gameState.tierA);
        open(0);
        assertEquals(12, Config.screenId);
        assertEquals(100, App.gameState.coins);
        assertEquals(1, App.gameState.tierA);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(3, Config.screenId);

        // New career: No keeps everything; Yes resets progress, keeps volume, laps and the
        // On/Off options, saves, and asks the name again
        App.gameState.raceIndex = 4;
        App.gameState.placements[0][0] = 2;
        App.gameState.bestTimes[0] = 62000;
        App.gameState.musicLevel = 3;
        App.gameState.lapsOption = 2;
        App.gameState.vibrateOn = false;
        App.gameState.musicOn = false;
        open(3);
        assertEquals(16, Config.screenId);
        open(0);
        assertEquals(3, Config.screenId);
        assertEquals(4, App.gameState.raceIndex);
        open(3);
        open(1);
        assertEquals(25, Config.screenId);
        App.gameState.musicLevel = 1;
        App.gameState.lapsOption = 0;
        App.gameState.vibrateOn = true;
        App.gameState.musicOn = true;
        assertTrue(app.loadGame());
        assertEquals(-1, App.gameState.raceIndex);
        assertEquals(-1, App.gameState.difficulty);
        assertEquals(0, App.gameState.coins);
        assertEquals(0, App.gameState.tierA);
        assertEquals(0, App.gameState.placements[0][0]);
        assertEquals(0, App.gameState.bestTimes[0]);
        assertFalse(App.gameState.nameEntered);
        assertEquals(3, App.gameState.musicLevel);
        assertEquals(2, App.gameState.lapsOption);
        assertFalse(App.gameState.vibrateOn);
        assertFalse(App.gameState.musicOn);

        // name, difficulty Easy, and Start career opens the first race of the career
        Game.press(Game.FIRE);
        assertEquals(10, Config.screenId);
        open(0);
        assertEquals(0, App.gameState.difficulty);
        open(1);
        assertNull(app.menu);
        assertEquals(0, App.gameState.raceIndex);
        assertEquals(3, app.stage.gameMode);
        assertEquals(RaceScreen.carTrackOrder[0], app.stage.trackIndex);
    }
}
