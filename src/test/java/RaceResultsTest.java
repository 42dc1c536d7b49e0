import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The result rules of finishRace on a loaded career race: lap records and challenge grades pay once
 * (later only the improvement), the best results are kept, and select on a career result stores the
 * places and the prize and moves the career on.
 */
public class RaceResultsTest {

    static RaceScreen race;

    static void finish(int mode, int result, int lap, int time) {
        // Sets the mode, the result value and the player's lap time, then finishes at the given
        // time.
        race.gameMode = mode;
        race.resultValue = result;
        race.carSim.cars[0].lapDelta = lap;
        race.finishRace(time);
    }

    @Test
    public void prizesBestTimesGradesAndCareerProgress() {
        Config menu = MenuMainTest.menuAfterIntro();
        final App app = App.instance;
        App.gameState.nameEntered = true;
        App.gameState.controlsHelpPending = false;
        App.gameState.difficulty = 1;
        App.gameState.raceIndex = 5;
        MenuMainTest.open(menu, 1);
        Game.press(Game.FIRE);
        Game.waitForScreen(RaceScreen.class);
        race = app.stage;
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return race.introStep >= 46;
            }
        }, 10000);
        int[] best = App.gameState.bestTimes;
        synchronized (ErrorLog.lock) {
            // quick race on track 4 (record slot 0): a lap record pays its grade once, a better
            // grade pays the difference, a slower lap keeps the record
            race.trackIndex = 4;
            finish(4, 0, 62000, 62000);
            assertFalse(race.carSim.isPlayerControlled());
            assertEquals(62000, best[0]);
            // A first record of 62000 pays 300.
            assertEquals(300, race.bonusPoints);
            assertEquals(300, App.gameState.coins);
            finish(4, 0, 62000, 62000);
            finish(4, 0, 70000, 70000);
            assertEquals(62000, best[0]);
            assertEquals(300, App.gameState.coins);
            // 58000 reaches a better grade and pays only the difference: 300 + 500 = 800.
            finish(4, 0, 58000, 58000);
            assertEquals(58000, best[0]);
            assertEquals(800, App.gameState.coins);

            // challenges: percentage 60/70/85, marks 30/50/70, time 1:30/1:20/1:15 pay 100/300/600
            finish(0, 72, 80000, 80000);
            assertEquals(300, race.prizeAmount);
            finish(0, 90, 80000, 80000);
            assertEquals(300, race.prizeAmount);
            finish(0, 90, 80000, 80000);
            assertEquals(0, race.prizeAmount);
            // At 95000 the result is out of range, so nothing is paid and 90 stays the best.
            finish(0, 99, 95000, 95000);
            assertTrue(race.outOfRange);
            assertEquals(0, race.prizeAmount);
            assertEquals(90, App.gameState.bestSpeeds[0]);
            finish(1, 55, 90000, 90000);
            assertEquals(300, race.prizeAmount);
            assertEquals(55, App.gameState.bestSpeeds[1]);
            // 78000 is 1:18, under 1:20, so it pays 300. Then 88000 pays nothing and 78000 stays
            // the best.
            finish(2, 0, 78000, 78000);
            assertEquals(300, race.prizeAmount);
            finish(2, 0, 88000, 88000);
            assertEquals(0, race.prizeAmount);
            assertEquals(78000, App.gameState.bestSpeeds[2]);
            assertArrayEquals(new int[] { 600, 300, 300 }, App.gameState.bestScores);
            // The challenge grades added 300 + 300 + 300 + 300 = 1200 to the 800 from lap records.
            assertEquals(800 + 1200, App.gameState.coins);

            // career race 6 (record slot 5): the player second behind rival 1
            int[] laps = { 4, 5, 3, 2, 1, 0 };
            for (int i = 0; i < 6; i++) {
                race.carSim.cars[i].lapIndex = laps[i];
            }
            finish(3, 0, 70000, 70000);
            assertArrayEquals(new int[] { 2, 1, 3, 4, 5, 6 }, race.placementTimes);
            assertEquals(1000, race.prizeAmount);
            assertEquals(6, race.resultValue);
            assertEquals(70000, best[5]);
        }
        // Finishing already paid 800 more. The 1000 prize and the next race index wait for select.
        assertEquals(2000 + 800, App.gameState.coins);
        assertEquals(5, App.gameState.raceIndex);

        // select on the results stores the places and the prize, moves on to race 7 and shows the
        // standings; the cup is over, so the trophy is pending
        Game.press(Game.FIRE);
        for (int i = 0; i < 6; i++) {
            assertEquals(race.placementTimes[i], App.gameState.placements[i][5]);
        }
        assertEquals(2800 + 1000, App.gameState.coins);
        assertEquals(6, App.gameState.raceIndex);
        assertFalse(App.gameState.careerOver);
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                return ErrorLog.current == app.menu;
            }
        }, 3000);
        assertEquals(24, Config.screenId);
        assertTrue(app.menu.trophyPending);
    }
}
