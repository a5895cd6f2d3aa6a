import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race cases run headless in MicroEmulator from the keys, in order on one MIDlet: a race quit
 * before GO with sound on, a new rally raced to its standings, the time on the high-score screen,
 * the saved rally continued, then discarded, a single stage with the checkpoint vibration, one
 * paused by the host, one with a stop at a water point and one that runs out of water. Each ends
 * on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    private static HostRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = HostRun.start("--rms", "memory");
        run.skipTo(5);
    }

    @AfterClass
    public static void stop() throws Exception {
        run.stop();
    }

    private static int get(Object o, String name) throws Exception {
        return ((Number) HostRun.field(o, name)).intValue();
    }

    private static Object session() throws Exception {
        return HostRun.field(run.world(), "saveData");
    }

    private static Object vehicle() throws Exception {
        return HostRun.field(session(), "engine");
    }

    private static void waitFor(String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (get(vehicle(), field) != value) {
            assertTrue("no vehicle " + field + " " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Puts the vehicle 5 units before checkpoint n (the last one is the finish) in the lane. */
    private static void before(int n, int lane) throws Exception {
        int[] checkpoints = (int[]) HostRun.field(HostRun.field(session(), "camera"), "checkpointDistance");
        HostRun.set(vehicle(), "lane", lane);
        HostRun.set(vehicle(), "distance", (checkpoints[n] - 5) << 10);
    }

    /** Single stage (43) -> vehicle 17 -> stage list 18, stage 1 -> info 19 -> the race at READY. */
    private static void stageOne() throws Exception {
        run.keys(17, DOWN, FIRE);
        run.keys(18, SOFT_L);
        run.keys(19, FIRE);
        run.keys(0, SOFT_L);
    }

    /** Pause, QUIT RACE, YES: back on the main menu. */
    private static void quitToMenu() throws Exception {
        run.keys(16, SOFT_L);
        run.keys(11, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, SOFT_L);
    }

    @Test(timeout = 30000)
    public void a0_raceQuitBeforeGoWithSoundOnLeavesTheMenuRunning() throws Exception {
        // The title tune is playing; single stage 1 up to READY, pause, QUIT RACE, YES, then HELP.
        assertEquals(Boolean.TRUE, HostRun.field(run.world(), "soundEnabled"));
        stageOne();
        quitToMenu();
        run.keys(13, DOWN, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, FIRE);
    }

    @Test(timeout = 60000)
    public void a_newRallyIsDrivenPausedAndFinished() throws Exception {
        // New rally (44) -> vehicle 17 -> info 19 (direct start) -> map 20 -> race.
        run.keys(17, FIRE);
        run.keys(19, SOFT_L);
        run.keys(20, SOFT_L);
        Object race = run.keys(0, SOFT_L);
        assertEquals(0, get(session(), "stage"));
        assertEquals("the vehicle stands on its start lane", (10 + 20 * get(vehicle(), "lane")) << 10, get(vehicle(), "trackX"));
        run.key(SOFT_R);
        waitFor("state", 2);
        run.key(UP);
        Thread.sleep(300);
        assertEquals("up shifts a gear", 3, get(vehicle(), "gear"));
        int distance = get(vehicle(), "distance");
        Thread.sleep(500);
        assertTrue("the vehicle moves along the track", get(vehicle(), "distance") > distance);

        run.keys(16, SOFT_L);
        run.keys(0, SOFT_R);
        assertEquals("resumed where it was", 2, get(vehicle(), "state"));

        before(1, 7);
        waitFor("state", 9);
        Thread.sleep(200);
        run.keys(21, SOFT_R);
        assertEquals("progress: stage 1 next", 1, get(session(), "savedStage"));
        assertTrue(race != run.screen());
    }

    @Test(timeout = 20000)
    public void b_finishTimeIsOnTheHighScoreScreen() throws Exception {
        int time = get(vehicle(), "raceTime");
        int row = get(vehicle(), "vehicleType");
        run.keys(5, SOFT_R);
        Object scores = run.keys(8, DOWN, DOWN, FIRE);
        assertEquals(time, ((int[][][]) HostRun.field(session(), "records"))[0][row][0]);
        Class<?> engine = Class.forName("GameEngine", true, run.midlet.getClass().getClassLoader());
        Object shown = engine.getMethod("formatDuration", int.class, run.world().getClass()).invoke(null, time, run.world());
        assertEquals(HostRun.chars(shown), run.text(scores, 8 + 2 * row));
        run.keys(5, FIRE);
    }

    @Test(timeout = 30000)
    public void c_savedRallyGoesOnWithTheNextStage() throws Exception {
        // Yes on screen 9 -> standings 21 -> continue: map 20 -> go: the race on stage 1.
        run.keys(9, FIRE);
        run.keys(21, SOFT_L);
        run.keys(20, SOFT_L);
        run.keys(0, SOFT_L);
        assertEquals(1, get(session(), "stage"));
        quitToMenu();
    }

    @Test(timeout = 20000)
    public void d_savedRallyDiscardedRewritesRecordZero() throws Exception {
        run.keys(9, FIRE);
        run.keys(17, SOFT_R);
        assertEquals(-1, get(session(), "savedStage"));
        ByteStream in = new ByteStream(GameEngine.recordName(0), (byte) 0);
        assertTrue(in.valid);
        GameEngine.readByte(in);
        assertEquals(-1, GameEngine.readByte(in));
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 60000)
    public void e_singleStageIsRacedAndVibratesAtAMissedGateWhenOn() throws Exception {
        // Single stage (43) -> vehicle 17 -> stage list 18, stage 3 (35) -> info 19 -> race.
        run.keys(17, DOWN, FIRE);
        run.keys(18, SOFT_L);
        run.keys(19, DOWN, DOWN, FIRE);
        run.keys(0, SOFT_L);
        assertEquals(2, get(session(), "stage"));
        byte[] surfaces = (byte[]) HostRun.field(HostRun.field(session(), "camera"), "surfaceTypes");
        assertEquals("stage 3's track", 2, surfaces[0]);
        run.key(SOFT_R);
        waitFor("state", 2);

        Object shared = run.global("GameEngine", "dakarState");
        shared = HostRun.field(shared, "sharedState");
        assertEquals(Boolean.TRUE, HostRun.field(run.world(), "vibrationEnabled"));
        HostRun.set(shared, "vibrateUntil", 0);
        before(0, 0);
        waitFor("lap", 1);
        Thread.sleep(200);
        assertTrue("vibration on: the missed gate vibrates", get(shared, "vibrateUntil") != 0);

        HostRun.set(run.world(), "vibrationEnabled", false);
        HostRun.set(shared, "vibrateUntil", 0);
        before(1, 0);
        waitFor("state", 9);
        Thread.sleep(200);
        assertEquals("vibration off", 0, get(shared, "vibrateUntil"));
        HostRun.set(run.world(), "vibrationEnabled", true);
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 60000)
    public void f_hostPauseDuringARaceComesBackOnThePauseScreen() throws Exception {
        stageOne();
        run.key(SOFT_R);
        waitFor("state", 2);
        run.key(UP);
        Thread.sleep(300);
        run.midlet.getClass().getMethod("pauseApp").invoke(run.midlet);
        Thread.sleep(100);
        run.midlet.getClass().getMethod("startApp").invoke(run.midlet);
        run.waitFor(16, 5000);
        int distance = get(vehicle(), "distance");
        Thread.sleep(300);
        assertEquals("the race waits on the pause screen", distance, get(vehicle(), "distance"));
        run.keys(0, SOFT_R);
        assertTrue("continue goes on from there", get(vehicle(), "distance") - distance < 10 << 10);
        waitFor("state", 2);
        quitToMenu();
    }

    @Test(timeout = 60000)
    public void g_aVehicleStoppedAtAWaterPointGoesOnWithUp() throws Exception {
        // Single stage 1 (not mirrored): lane 7 has a water point at row 45 (900 units).
        stageOne();
        run.key(SOFT_R);
        waitFor("state", 2);
        // Low on water, so the refill outlasts the wait for UP.
        HostRun.set(vehicle(), "water", 5 << 10);
        HostRun.set(vehicle(), "lane", 7);
        HostRun.set(vehicle(), "distance", 895 << 10);
        waitFor("state", 5);
        waitFor("speed", 0);
        int stopped = get(vehicle(), "raceTime");
        Thread.sleep(500);
        assertTrue("the water is refilled", get(vehicle(), "water") > 5 << 10);
        run.key(UP);
        waitFor("state", 2);
        assertEquals("a restart goes on in first gear", 1, get(vehicle(), "gear"));
        assertTrue("the stop counts in the race time", get(vehicle(), "raceTime") > stopped);
        int distance = get(vehicle(), "distance");
        Thread.sleep(300);
        assertTrue("and moves again", get(vehicle(), "distance") > distance);
        quitToMenu();
    }

    @Test(timeout = 30000)
    public void h_aVehicleOutOfWaterStopsForUpOnceTheRivalComes() throws Exception {
        stageOne();
        run.key(SOFT_R);
        waitFor("state", 2);
        HostRun.set(vehicle(), "water", 0);
        waitFor("state", 3);
        // The next spawn attempt is due at once; the rival it brings lets the player stop for UP.
        HostRun.set(session(), "rivalTimer", 1);
        waitFor("state", 8);
        run.key(UP);
        waitFor("state", 2);
        quitToMenu();
    }
}
