import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A rally from the main menu to the result, run headless in MicroEmulator: menus by keys, the race's
 * commands 47 and 4 as its soft keys name them (page 28 objects 1 and 2).
 */
public class RaceTest {
    private static HostRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = HostRun.start("--rms", "memory");
        Object shown = null;
        for (int kind = -1; kind != 5; Thread.sleep(20)) {
            Object screen = run.screen();
            if (screen != null && screen != shown) {
                shown = screen;
                kind = ((Number) HostRun.field(screen, "kind")).intValue();
                if (kind != 5) {
                    run.key(-6);
                }
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        run.stop();
    }

    private static Object command(int command) throws Exception {
        ClassLoader loader = run.midlet.getClass().getClassLoader();
        Class<?> unit = Class.forName("Unit", true, loader);
        Object screen = run.screen();
        Class.forName("GameEngine", true, loader).getMethod("handleCommand", int.class, unit).invoke(null, command, screen);
        return screen;
    }

    private static int get(Object o, String name) throws Exception {
        return ((Number) HostRun.field(o, name)).intValue();
    }

    private static Object vehicle() throws Exception {
        return HostRun.field(HostRun.field(run.world(), "saveData"), "engine");
    }

    private static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (get(vehicle(), "state") != state) {
            assertTrue("no vehicle state " + state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void newRallyIsDrivenPausedAndFinished() throws Exception {
        // New rally (44) -> vehicle 17 (class 1) -> info 19 (direct start) -> map 20 -> race.
        for (int kind : new int[] {17, 19, 20, 0}) {
            run.key(-6);
            run.waitFor(kind, 5000);
        }
        Object race = run.screen();
        assertEquals(0, get(HostRun.field(run.world(), "saveData"), "mode"));
        command(47);
        waitState(2, 5000);
        run.key(-1);
        Thread.sleep(300);
        assertEquals("up shifts a gear", 3, get(vehicle(), "gear"));
        int distance = get(vehicle(), "distance");
        Thread.sleep(500);
        assertTrue("the vehicle moves along the track", get(vehicle(), "distance") > distance);

        command(4);
        run.waitFor(16, 5000);
        command(1);
        run.waitFor(0, 5000);
        assertEquals("resumed where it was", 2, get(vehicle(), "state"));

        Object track = HostRun.field(HostRun.field(run.world(), "saveData"), "camera");
        int[] checkpoints = (int[]) HostRun.field(track, "checkpointDistance");
        HostRun.set(vehicle(), "distance", (checkpoints[checkpoints.length - 1] - 5) << 10);
        waitState(9, 10000);
        Thread.sleep(200);
        command(47);
        run.waitFor(21, 10000);
        assertEquals("progress: stage 1 next", 1, get(HostRun.field(run.world(), "saveData"), "slotCount"));
        assertTrue(race != run.screen());
    }
}
