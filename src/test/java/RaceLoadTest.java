import static org.junit.Assert.*;

import org.junit.Test;

/** A career race chosen in the menu loads through the loading screen and the race screen follows. */
public class RaceLoadTest {

    @Test
    public void careerRaceLoadsTrackCarsAndLapsThenShowsTheRace() {
        Config menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        App.gameState.nameEntered = true;
        App.gameState.difficulty = 1;
        App.gameState.raceIndex = 2;
        App.gameState.lives = 2;
        MenuMainTest.open(menu, 1);
        assertEquals(3, Config.screenId);
        Game.press(Game.FIRE);
        assertNotNull(app.screenState);
        Game.waitForScreen(RaceScreen.class);

        // the loading screen ran the whole chain: track rows (progress out of 20), marks, the
        // six cars of a career race, the wheel frames; the laps option 2 gives five laps
        RaceScreen race = app.stage;
        assertSame(race, ErrorLog.current);
        assertTrue("progress " + ScreenState.progress, ScreenState.progress >= 19);
        assertEquals(3, race.gameMode);
        assertEquals(RaceScreen.carTrackOrder[2], race.trackIndex);
        assertTrue(race.carTracker.rowCount > 0);
        assertTrue(race.carTracker.markCount > 0);
        assertEquals(6, race.carSim.carCount);
        assertEquals(0, race.rotatedImages.remainingFrames());
        assertEquals(5, race.lapTotal);
        assertEquals(1, race.carSim.getLap(0));
        assertTrue(race.carSim.isPlayerControlled());
    }
}
