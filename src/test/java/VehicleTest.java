import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class VehicleTest {
    private GameState2 race;
    private GameEngine vehicle;

    @Before
    public void race() {
        race = new GameState2();
        ByteTable table = race.stats;
        table.stats = new byte[36];
        table.stats[0] = 100;
        table.stats[1] = 100;
        table.gears = new byte[] {0, 10, 20, 30, 0, 10, 20, 30, 0, 10, 20, 30};
        table.values = new byte[7 * 4];
        Camera track = new Camera();
        track.surfaces = new byte[15][];
        track.surfaceIndex = new int[15];
        track.surfaceStart = new int[15];
        track.terrainEnd = new int[15];
        for (int lane = 0; lane < 15; lane++) {
            track.surfaces[lane] = new byte[] {63};
            track.terrainEnd[lane] = 1;
        }
        track.surfaceLengthMask = 63;
        track.typeMask = 192;
        track.surfaceShift = 6;
        race.camera = track;
        vehicle = race.engine;
        vehicle.damage = 100 << 10;
    }

    @Test
    public void gearGoesUpAndDownThroughHandleInputWhileRacing() {
        vehicle.state = 2;
        vehicle.gear = 1;
        GameEngine.handleInput(0, true, vehicle);
        assertEquals(2, vehicle.gear);
        GameEngine.handleInput(1, true, vehicle);
        GameEngine.handleInput(1, true, vehicle);
        assertEquals("the player cannot shift below first", 1, vehicle.gear);
    }

    @Test
    public void restartNeedsRestartsLeft() {
        vehicle.state = 7;
        GameEngine.handleInput(5, true, vehicle);
        assertEquals("a new session has restarts: the player drives on", 2, vehicle.state);
        race.cursor = 0;
        vehicle.state = 7;
        GameEngine.handleInput(5, true, vehicle);
        assertEquals("none left: the player waits", 6, vehicle.state);
    }

    @Test
    public void gearLimitsAndStatePermission() {
        vehicle.state = 2;
        vehicle.gear = 3;
        GameEngine.handleInput(0, true, vehicle);
        assertEquals(3, vehicle.gear);
        vehicle.state = 0;
        vehicle.gear = 1;
        GameEngine.handleInput(0, true, vehicle);
        assertEquals("no shifting before the start", 1, vehicle.gear);
        GameEngine.handleInput(0, false, vehicle);
        assertEquals(2, vehicle.gear);
    }
}
