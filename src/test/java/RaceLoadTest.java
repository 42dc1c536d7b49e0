import static org.junit.Assert.*;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

import org.junit.Test;

/**
 * A career race chosen in the menu loads through the loading screen and the race screen follows;
 * then the car contact push, and a wheel frame cache rendered twice.
 */
public class RaceLoadTest {

    @Test
    public void careerRaceLoadsTrackCarsAndLapsThenShowsTheRace() {
        Config menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        App.gameState.nameEntered = true;
        App.gameState.difficulty = 1;
        App.gameState.raceIndex = 2;
        // Laps option 2 gives five laps, as lapTotal shows below.
        App.gameState.lapsOption = 2;
        MenuMainTest.open(menu, 1);
        assertEquals(3, Config.screenId);
        Game.press(Game.FIRE);
        assertNotNull(app.screenState);
        Game.waitForScreen(RaceScreen.class);

        // the loading screen ran the whole chain: track rows (progress out of 20), marks, the
        // six cars of a career race, the wheel frames; the laps option 2 gives five laps
        RaceScreen race = app.stage;
        assertSame(race, ErrorLog.current);
        // Progress counts out of 20, and at least 19 is accepted.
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

        synchronized (ErrorLog.lock) {
            // two touching cars drifting apart are pushed along the line between them by 1/rate:
            // the player, 0.1 behind car 1 and rolling back, loses 2/rate of speed
            CarInfo a = race.carSim.cars[0], b = race.carSim.cars[1];
            // Car 1 stands still 0.1 ahead of the player on the same heading. The player's
            // previous position lies 0.001 ahead of its current one, so it is rolling back and the
            // gap opens.
            b.dirX = a.dirX;
            b.dirY = a.dirY;
            b.posX = b.prevX = a.posX + 0.1F * a.dirX;
            b.posY = b.prevY = a.posY + 0.1F * a.dirY;
            a.prevX = a.posX + 0.001F * a.dirX;
            a.prevY = a.posY + 0.001F * a.dirY;
            float speed = a.speed;
            race.carSim.checkContacts(false, true, 50.0F);
            // With rate 50, the push is 1/50 = 0.02 and the player's speed drops by 2/50 = 0.04.
            assertEquals(-2.0F / 50.0F, a.speed - speed, 0.0001F);

            // a frame cache renders a second grid, and finds the nearest heading across 0/360
            RotationFrameCache cache = new RotationFrameCache(app, 4, 4, 0);
            // Heading 5 is 15 degrees from 350 across 0, and 25 degrees from 30, so frame 1 is the
            // nearest.
            float[] headings = { 30.0F, 350.0F };
            // Prepared twice so the second grid is rendered too. Each pass calls renderNextFrame
            // until it answers false.
            for (int grid = 0; grid < 2; grid++) {
                cache.prepare(new Group(), new Camera(), new Group(), headings, new float[] { 0.0F }, 2, 1);
                while (cache.renderNextFrame()) {
                }
            }
            assertNotNull(cache.frames[1]);
            assertSame(cache.frames[1], cache.frameFor(5.0F, 0.0F));
        }
    }
}
