import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A one-lap quick race from the menu, driven with keys: the controls help, the start lights, speed
 * and steering, the cameras, pause and continue, the finish, the results and the menu again.
 */
public class RaceQuickRaceTest {

    static RaceScreen race;

    /**
     * Brings an angle into (-180, 180]: 350 gives -10, and -180 gives 180.
     */
    static float wrap(float angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle <= -180) {
            angle += 360;
        }
        return angle;
    }

    static void waitFor(final String what, long ms) {
        Game.waitUntil(new Game.Condition() {
            public boolean holds() {
                // Any name other than "started" or "help" waits until the player's car is no
                // longer under control, which is how the finish shows.
                return what.equals("started") ? RaceScreen.raceStarted
                        : what.equals("help") ? race.helpOpen : !race.carSim.isPlayerControlled();
            }
        }, ms);
    }

    /** Steers with left and right towards the heading of the track a little ahead and the centre line. */
    static void driveToTheFinish(long ms) {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        while (race.carSim.isPlayerControlled()) {
            assertTrue("no finish", System.currentTimeMillis() < end);
            RaceSimulation sim = race.carSim;
            int seg = sim.getSegment(0);
            // Aims at the next segment once the car is within 0.6 of the current segment's end,
            // which row[4] holds.
            float[] row = sim.track[sim.getDistance(0) > sim.track[seg][4] - 0.6F ? sim.wrapSegment(seg + 1) : seg];
            // Target: the track heading from the direction in row[2] and row[3], less 40 degrees
            // per unit of lane, less the car's own heading.
            float off = wrap((float) Math.toDegrees(Math.atan2(row[3], row[2])) - 40 * sim.cars[0].lane - sim.getHeading(0));
            // A dead band of 3 degrees each way leaves both keys up.
            int key = off > 3 ? Game.LEFT : off < -3 ? Game.RIGHT : 0;
            // Keys are pressed or released only when the wanted key changes; otherwise the loop
            // waits 40 ms.
            if (key != held) {
                if (held != 0) {
                    Game.up(held);
                }
                if (key != 0) {
                    Game.down(key);
                }
                held = key;
            } else {
                Game.sleep(40);
            }
        }
        // Releases the last key so it does not stay held through the results.
        if (held != 0) {
            Game.up(held);
        }
    }

    @Test
    public void oneLapFromTheMenuToTheResultsAndBack() {
        Config menu = MenuMainTest.menuAfterIntro();
        App app = App.instance;
        App.gameState.nameEntered = true;
        // Option 0 gives one lap.
        App.gameState.lapsOption = 0;
        race = app.stage;
        // Main menu row 0, then row 0 again, starts the quick race.
        MenuMainTest.open(menu, 0);
        MenuMainTest.open(menu, 0);

        // the controls help opens once, before the first race; back closes it
        waitFor("help", 10000);
        assertFalse(App.gameState.controlsHelpPending);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(race.menuOpen);
        assertEquals(1, race.lapTotal);

        // about five seconds later the lights go out and the race clock runs from there
        long shown = System.currentTimeMillis();
        waitFor("started", 8000);
        long start = System.currentTimeMillis();
        // The lights take more than 4 s after the help closes.
        assertTrue(start - shown > 4000);
        RaceSimulation sim = race.carSim;
        Game.down(Game.UP);
        Game.sleep(1500);
        assertTrue(race.raceMs > 1000);
        float speed = sim.getSpeed(0);
        assertTrue(speed > 1);

        // # cycles the cameras 0, 3, 1, 4; * toggles the rear view and back
        int[] keys = { Game.HASH, Game.HASH, Game.STAR, Game.STAR, Game.HASH, Game.HASH };
        int[] cameras = { 3, 1, 2, 1, 4, 0 };
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            assertEquals(cameras[i], RaceScreen.cameraIndex);
        }
        // Up stayed held through the camera keys, so the speed kept rising.
        assertTrue(sim.getSpeed(0) > speed);

        // down slows the car; left and right turn it
        Game.up(Game.UP);
        speed = sim.getSpeed(0);
        Game.down(Game.DOWN);
        Game.sleep(200);
        assertTrue(sim.getSpeed(0) < speed - 0.2F);
        Game.up(Game.DOWN);
        Game.down(Game.UP);
        float heading = sim.getHeading(0);
        Game.down(Game.LEFT);
        Game.sleep(250);
        Game.up(Game.LEFT);
        assertTrue(wrap(sim.getHeading(0) - heading) > 5);
        heading = sim.getHeading(0);
        Game.down(Game.RIGHT);
        Game.sleep(250);
        Game.up(Game.RIGHT);
        assertTrue(wrap(sim.getHeading(0) - heading) < -5);

        // the left soft key pauses: the clock stops; Continue goes on
        Game.up(Game.UP);
        long paused = System.currentTimeMillis();
        Game.press(Game.LEFT_SOFT);
        assertTrue(race.menuOpen);
        int time = race.raceMs;
        Game.sleep(300);
        assertEquals(time, race.raceMs);
        // Moves the start by the length of the pause, so end minus start is the time driven.
        start += System.currentTimeMillis() - paused;
        Game.press(Game.FIRE);
        assertFalse(race.menuOpen);
        Game.down(Game.UP);

        // one lap ends the race; the results show its time, which is the best lap, and pay the
        // lap-record grade; the race time is the time driven since the lights went out
        driveToTheFinish(100000);
        long end = System.currentTimeMillis();
        Game.up(Game.UP);
        int lap = sim.getBestLap(0);
        assertEquals(2, sim.getLap(0));
        assertTrue(race.resultsVisible);
        assertEquals(race.finishTime, race.raceMs);
        assertEquals(lap, race.raceMs);
        // Allows 400 ms between the wall clock and the race clock.
        assertEquals(end - start, lap, 400);
        assertEquals(lap, App.gameState.bestTimes[0]);
        assertTrue(race.bonusPoints > 0);
        assertEquals(race.bonusPoints, App.gameState.coins);

        // select leaves to the quick race list
        Game.press(Game.FIRE);
        Game.waitForScreen(Config.class);
        assertEquals(4, Config.screenId);
        // Leaving drops the simulation.
        assertNull(race.carSim);
    }
}
