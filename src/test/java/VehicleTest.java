/*
 * JUnit tests that drive one GameEngine through its racing rules, with no real track or screen.
 * The setup builds a GameState2 with small hand-filled tables and a 15-lane Camera, then takes the
 * engine that state owns. Most tests set engine fields directly, call one static or instance
 * method, and check the fields it changed. The later tests share the stored record table through
 * the world() helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class VehicleTest {
    private GameState2 race;
    private GameEngine vehicle;

    @Before
    public void race() {
        // The host is installed before any game object is built.
        TestHost.install();
        race = new GameState2();
        ByteTable table = race.tables;
        table.stats = new byte[36];
        table.stats[0] = 100;
        table.stats[1] = 100;
        // Rows of four values each, so gears 0 to 3 exist; the gear-limit test relies on 3 being
        // the top.
        table.gears = new byte[] {0, 10, 20, 30, 0, 10, 20, 30, 0, 10, 20, 30};
        table.values = new byte[7 * 4];
        table.terrain = new byte[14 * 5];
        table.stats[10] = 4;
        table.stats[11] = 8;
        Camera track = new Camera();
        track.surfaces = new byte[15][];
        track.surfaceIndex = new int[15];
        track.surfaceStart = new int[15];
        track.terrainEnd = new int[15];
        track.markerSegments = new byte[15][];
        track.markerFirst = new int[15];
        track.markerOrigin = new int[15];
        track.markerEnd = new int[15];
        // Every lane gets a one-byte surface and marker list. With a length mask of 63 and a type
        // mask of 192 shifted by 6, the byte 63 splits into length 63 and type 0.
        for (int lane = 0; lane < 15; lane++) {
            track.surfaces[lane] = new byte[] {63};
            track.terrainEnd[lane] = 1;
            track.markerSegments[lane] = new byte[] {63};
            track.markerEnd[lane] = 1;
        }
        track.surfaceLengthMask = 63;
        track.typeMask = 192;
        track.surfaceShift = 6;
        track.laneCount = 15;
        track.featureLengthMask = 63;
        track.markerMask = 192;
        track.featureShift = 6;
        track.markerData = new byte[12];
        track.checkpointCount = 1;
        track.parameters = new byte[] {10, 20, 0, 0, 0, 0};
        race.camera = track;
        vehicle = race.engine;
        // Condition shares the speed scale of 1024 per unit, here 100 units, which is 102400; the
        // wreck test sets it to 0.
        vehicle.condition = 100 << 10;
    }

    @Test
    public void gearGoesUpAndDownThroughHandleInputWhileRacing() {
        vehicle.state = 2;
        vehicle.gear = 1;
        // Action 0 shifts up and action 1 shifts down. From gear 2, the two shifts down would
        // reach 0 without the floor at 1.
        GameEngine.handleInput(0, true, vehicle);
        assertEquals(2, vehicle.gear);
        GameEngine.handleInput(1, true, vehicle);
        GameEngine.handleInput(1, true, vehicle);
        assertEquals("the player cannot shift below first", 1, vehicle.gear);
    }

    @Test
    public void restartNeedsRestartsLeft() {
        vehicle.state = 7;
        // State 7 leads to 2 while restarts remain and to 6 once restartsLeft is 0.
        GameEngine.handleInput(5, true, vehicle);
        assertEquals("a new session has restarts: the player drives on", 2, vehicle.state);
        race.restartsLeft = 0;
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
        // With the third argument false, the shift goes through even in state 0, where the true
        // call was refused.
        GameEngine.handleInput(0, false, vehicle);
        assertEquals(2, vehicle.gear);
    }

    /**
     * The world is read from the records fixture with sound switched off, so calls that would play
     * sound stay silent.
     */
    private static GameWorld world() {
        GameWorld world = RecordsTest.world();
        world.soundEnabled = false;
        return world;
    }

    @Test
    public void speedMovesTowardsItsTargetAndNotPast() {
        vehicle.data.stats[3] = 5;
        // Speeds are scaled by 1024 per unit, so 10240 is 10 units. At 5 units a second, 1000 ms
        // adds 5120. The next 2000 ms would add 10240 more but stops at the target. Going down,
        // 2048 is 2 units a second, and 10000 ms would remove far more than the 10240 left above
        // the target.
        vehicle.targetSpeed = 10240;
        GameEngine.updateSpeed(1000, vehicle);
        assertEquals("5 units a second up", 5120, vehicle.speed);
        GameEngine.updateSpeed(2000, vehicle);
        assertEquals(10240, vehicle.speed);
        vehicle.speed = 20480;
        vehicle.deceleration = 2048;
        GameEngine.updateSpeed(1000, vehicle);
        assertEquals("2 units a second down", 18432, vehicle.speed);
        GameEngine.updateSpeed(10000, vehicle);
        assertEquals(10240, vehicle.speed);
    }

    @Test
    public void laneChangeNeedsALaneRacingSpeedAndNoBlockingMarker() {
        // Lane 8 holds marker 1, whose tile is terrain 2, which may not be entered.
        race.camera.markerSegments[8] = new byte[] {127};
        race.camera.markerData[6] = 2;
        vehicle.data.terrain[14 * 2 + 1] = 1;
        vehicle.state = 2;
        vehicle.gear = 1;
        vehicle.speed = 10240;
        // True moves towards lane 6 and false towards lane 8. Lane 0 cannot go lower and lane 14
        // cannot go higher with 15 lanes.
        assertTrue(GameEngine.canChangeLane(0, 7, true, true, vehicle));
        assertFalse("lane 8 is blocked", GameEngine.canChangeLane(0, 7, false, true, vehicle));
        assertFalse(GameEngine.canChangeLane(0, 0, true, true, vehicle) || GameEngine.canChangeLane(0, 14, false, true, vehicle));
        vehicle.speed = 5119;
        // 5119 is one below 5 units of 1024.
        assertFalse("below 5 units", GameEngine.canChangeLane(0, 7, true, true, vehicle));
        vehicle.speed = 10240;
        vehicle.eventDuration = 100;
        assertFalse("during an event", GameEngine.canChangeLane(0, 7, true, true, vehicle));
        vehicle.eventDuration = 0;
        vehicle.state = 0;
        assertFalse("before the start", GameEngine.canChangeLane(0, 7, true, true, vehicle));
        assertTrue("a push skips those checks", GameEngine.canChangeLane(0, 7, true, false, vehicle));
    }

    @Test
    public void terrainEventStartsOnlyInGearAndTurnsLeftOnALeftLaneChange() {
        // The rows are seven bytes wide, so these are the first two bytes of row 2, which
        // applyTerrainEvent(2, ...) reads.
        vehicle.data.values[7 * 2] = 4;
        vehicle.data.values[7 * 2 + 1] = 3;
        GameEngine.applyTerrainEvent(2, 0, vehicle);
        assertEquals("none in gear 0", 0, vehicle.event);
        vehicle.gear = 1;
        GameEngine.applyTerrainEvent(2, 0, vehicle);
        assertEquals(4, vehicle.event);
        // 150 is 3 units of 50.
        assertEquals("duration in units of 50", 150, vehicle.eventDuration);
        vehicle.laneChange = 1;
        GameEngine.applyTerrainEvent(2, 0, vehicle);
        assertEquals(3, vehicle.event);
    }

    @Test
    public void markersPenaliseAMissedGateSlowTheVehicleAndStopItAtAServicePoint() {
        // The returned world is not needed here; the call builds it and turns sound off.
        world();
        vehicle.raceTime = 5000;
        vehicle.applyAction(0, 18);
        assertEquals("a missed gate costs 10 s", 15000, vehicle.raceTime);
        // Row 4 of the 14-byte terrain table holds the two percentages. 20480 × 75 / 100 gives
        // 15360, and 15360 × 50 / 100 gives the 7680 target.
        vehicle.data.terrain[14 * 4 + 12] = 75;
        vehicle.data.terrain[14 * 4 + 13] = 50;
        vehicle.speed = 20480;
        vehicle.applyAction(0, 4);
        assertEquals("75 % of the speed kept", 15360, vehicle.speed);
        assertEquals(7680, vehicle.targetSpeed);
        vehicle.gear = 2;
        assertEquals("marker 1 head on", 5, vehicle.applyAction(0, 1));
        assertEquals(0, vehicle.gear);
        // With a lane offset and a positive side velocity, the same marker returns -1 and is not
        // hit.
        vehicle.laneOffset = 2048;
        vehicle.sideVelocity = 256;
        assertEquals("moving away from it", -1, vehicle.applyAction(0, 1));
    }

    @Test
    public void wreckStopsInGearZeroAndRetiresOnTheStageTimeLimit() {
        world();
        vehicle.state = 2;
        vehicle.gear = 2;
        vehicle.condition = 0;
        race.clock = 30000;
        race.savedStage = 2;
        // The stage limit comes from the track parameters: 30000 + 20 × 5000 = 130000.
        vehicle.advance(50, race.particles);
        assertEquals(4, vehicle.state);
        assertEquals(0, vehicle.gear);
        assertEquals("the clock plus the stage's 20 * 5000", 130000, vehicle.finalTime);
        assertEquals("the rally ends", -1, race.savedStage);
        assertEquals("no high score", -1, race.records[0][0][0]);
    }

    @Test
    public void finishTimeIsAHighScoreOnlyWhenFasterAndTheSeventhStageEndsTheRally() {
        world();
        race.raceMode = 1;
        race.stage = 2;
        vehicle.state = 9;
        vehicle.raceTime = 50000;
        // In mode 1 the stage-2 row keeps the lowest time it is given, so 50000 gives way to 40000
        // but 60000 does not replace it.
        GameEngine.endStage(race);
        vehicle.raceTime = 40000;
        GameEngine.endStage(race);
        assertEquals("a faster time replaces", 40000, race.records[2][0][0]);
        vehicle.raceTime = 60000;
        GameEngine.endStage(race);
        assertEquals("a slower one does not", 40000, race.records[2][0][0]);
        race.raceMode = 0;
        race.savedStage = 5;
        race.rallyTime = 300000;
        // In mode 0 each call moves savedStage on by one, from 5 to 6 and then to -1. Each call
        // also adds the 60000 race time: 300000 + 60000 + 60000 = 420000.
        GameEngine.endStage(race);
        assertEquals(6, race.savedStage);
        GameEngine.endStage(race);
        assertEquals(-1, race.savedStage);
        assertEquals("the rally's total in row 7", 420000, race.records[7][0][0]);
    }

    @Test
    public void recordZeroBringsTheSessionBackInANewWorld() {
        GameWorld world = world();
        GameState2 saved = world.saveData;
        saved.rallyVehicle = 2;
        saved.savedStage = 5;
        saved.previousRank = -300;
        saved.rallyTime = 123456;
        saved.rallyFastTime = -7;
        // The values include a negative number and one above 16 bits, so a narrow or unsigned
        // encoding of the save would not give them back.
        saved.rallySlowTime = 1 << 20;
        saved.records[7][2][1] = 99;
        world.parkedRecord = 0;
        // Record 0 is written first and record 1 after it. A fresh world() then reads the store
        // again, so the checks below see only what was saved.
        GameEngine.saveRecord(0, world);
        GameEngine.saveRecord(1, world);
        GameState2 read = world().saveData;
        assertEquals(2, read.rallyVehicle);
        assertEquals(5, read.savedStage);
        assertEquals(-300, read.previousRank);
        assertEquals(123456, read.rallyTime);
        assertEquals(-7, read.rallyFastTime);
        assertEquals(1 << 20, read.rallySlowTime);
        assertEquals(99, read.records[7][2][1]);
    }
}
