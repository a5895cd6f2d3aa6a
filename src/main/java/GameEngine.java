/*
 * Simulates one rally vehicle on a lane-based track and supplies the static helpers the rest of
 * the game shares: a UI element tree, resource page loading, audio, save records, text layout and
 * sprite drawing. Vehicle state is held in fixed point with 10 fractional bits. advance() splits
 * each time step at the earliest event, such as a lane crossing, a terrain change, a marker, a
 * landing or the start line, handles that event and then runs the rest of the step. UI helpers act
 * on Element/Container chains rooted at dakarState.frame; events travel up the parent chain, and
 * any change marks the whole frame dirty. Resource pages (ParseState) are read from chunked
 * archive files by readObject, which resolves references through dependency pages. Audio helpers
 * share a two-thread re-entrant lock, and each caller must undo every acquireLock with one
 * decrement of its slot in lockCounts.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameEngine {
    /**
     * Remaining condition in fixed point. loadStats sets it from stats column 0 shifted by 10, and
     * setCondition never lets it drop below 0. While state flag 5 is set and no event runs,
     * advance moves the vehicle to state 10 once it reaches 0.
     */
    public int condition;
    public static String logFile;
    public static SpriteRenderer screen;
    public int hitCount;
    public static boolean logPending;
    /**
     * Held steering direction: 0 none, 1 left, 2 right. handleInput sets it for actions 2, 3 and
     * 4, and advance keeps retrying a lane change in that direction while it is nonzero.
     */
    public int steering;
    public static int logCount;
    public static String logBuffer;
    public int previousLapTime;
    public int checkpointCount;
    /**
     * Lane change in progress: 0 none, 1 towards lower lane numbers (left), 2 towards higher ones.
     * startLaneChange and handleInput set it, and advance clears it when the change finishes.
     */
    public int laneChange;
    public static String logUrl;
    public static boolean paused;
    /**
     * Braking rate in speed units per second. updateSpeed uses it only while speed is above
     * targetSpeed. It comes from stats column 3 in updateTargetSpeed and loadStats, and
     * applyAction sets it from speed squared or from the speed change over an event.
     */
    public int deceleration;
    public static String statusText;
    /**
     * Start countdown in ms. -1 means none. advance arms it at the start line and counts it down
     * in state 1, and when it expires the vehicle restarts.
     */
    public int startDelay;
    public int rank;
    public boolean finished;
    public static String[][] strings;
    public int lane;
    public int finalTime;
    public static Dakar midlet;
    public int lapDelta;
    /**
     * Stage time in ms. Entering state 3 and passing a marker 18 each add a 10000 ms penalty.
     */
    public int raceTime;
    public int place;
    public int slowTime;
    /**
     * Time spent in the current event, in ms. advance sometimes sets it negative so that the
     * step's own += t leaves it at zero.
     */
    public int eventTime;
    /**
     * State number. testFlag uses it as a bit position in race.stateMasks, so its allowed
     * operations come from those masks rather than from fixed checks here.
     */
    public int state;
    public boolean retired;
    public int targetSpeed;
    /**
     * Lateral position in fixed point, rebuilt by updateTrackX from lane and laneOffset. Drawing
     * and particles place the vehicle horizontally with it.
     */
    public int trackX;
    public GameState2 race;
    public static boolean firstRun = true;
    public int queuedEvent;
    /**
     * Lateral speed in laneOffset units per ms. It is negative for a move to the left, and advance
     * adds sideVelocity * t to laneOffset.
     */
    public int sideVelocity;
    public int laneChangeCount;
    public int checkpointEvent;
    public static boolean soundEnabled;
    public static int[] keyStates;
    public int maxSpeed;
    public int score;
    public int lap;
    public static int language;
    /**
     * Forward speed in distance units per second with 10 fractional bits. advance moves distance
     * by the average speed / 1000 for each ms.
     */
    public int speed;
    public static int frameCounter = 0;
    /**
     * ms since the last lane change finished. startLaneChange sets it to -1 for the first change,
     * which keeps advance from counting until the change ends and resets it to 0.
     */
    public int timeSinceLaneChange;
    public boolean slowedDown;
    public int water;
    public static Dakar game;
    /**
     * Current event from the terrain and marker tables. 0 is none, 2 is a jump, 23 to 26 are
     * lane-change wobbles, and eventDuration and eventTime time it.
     */
    public int event;
    public int bonus;
    public int stateTime;
    /**
     * Vehicle class row: 12 stats bytes, 4 gear bytes, 3 consumption bytes and 27 eventDurations
     * bytes per class.
     */
    public int vehicleType;
    /**
     * Length of the current event in ms. Any nonzero value blocks voluntary lane changes,
     * terrain-change events and the out-of-water and wreck checks in advance.
     */
    public int eventDuration;
    /**
     * Gear 0 to 3. Gear 0 coasts to a stop, and each shift recomputes targetSpeed from the gears
     * table.
     */
    public int gear;
    public int penalty;
    public static GameCanvas canvas;
    public static int tickLength;
    public static final int BUILD;
    /**
     * Offset from the lane centre, from -10240 to 10240, which is ±10.0, half of the 20-unit lane
     * width.
     */
    public int laneOffset;
    /**
     * Distance along the track in fixed point. Terrain, marker and checkpoint lookups take it
     * shifted right by 10.
     */
    public int distance;
    public static int[] screenSize;
    public ByteTable data;

    static {
        logCount = 0;
        paused = false;
        logBuffer = "";
        BUILD = 0;
        language = 1;
        screenSize = new int[2];
        keyStates = new int[8];
        logFile = "guest/log.txt";
        logUrl = "http://203.0.113.10/applogger/post.asp";
        soundEnabled = true;
        tickLength = 1000;
        strings = null;
        lockObject = new Object();
        logPending = false;
    }

    // Moves the speed towards the target speed; values are fixed point with 10 fractional bits.
    public static int updateSpeed(int elapsed, GameEngine vehicle) {
        // Accelerating: stats column 3 is a per-second rate scaled by the elapsed ms. With column
        // 3 at 20 and 500 ms, speed rises by (20 << 10) * 500 / 1000 = 10240, which is 10.0, and
        // any overshoot is clamped to targetSpeed.
        if (vehicle.speed < vehicle.targetSpeed) {
            int oldSpeed = vehicle.speed;
            int acceleration = vehicle.data.stats[vehicle.vehicleType * 12 + 3];
            vehicle.speed = oldSpeed + (acceleration << 10) * elapsed / 1000;
            if (vehicle.speed > vehicle.targetSpeed) {
                vehicle.speed = vehicle.targetSpeed;
            }
            // Returns the rate used, and advance feeds it into the time-to-event formulas. A zero
            // return tells advance that speed is already settled.
            return vehicle.data.stats[vehicle.vehicleType * 12 + 3] << 10;
        }
        // Decelerating uses the deceleration field instead and clamps at targetSpeed from below.
        if (vehicle.speed > vehicle.targetSpeed) {
            vehicle.speed -= vehicle.deceleration * elapsed / 1000;
            if (vehicle.speed < vehicle.targetSpeed) {
                vehicle.speed = vehicle.targetSpeed;
            }
            return vehicle.deceleration;
        }
        return 0;
    }

    public static void updateTrackX(GameEngine vehicle) {
        // The shift applies after the addition, so lane centres sit at 10, 30, 50 … units. Lane 7
        // with no offset gives 150 << 10 = 153600.
        vehicle.trackX = vehicle.laneOffset + (10 + 20 * vehicle.lane << 10);
    }

    /**
     * Puts the vehicle back to its pre-race values for class type and reloads condition, water and
     * deceleration from the stats table. trackX 10240 is lane 0's centre until updateTrackX
     * recomputes it for lane 7.
     */
    public static void reset(int type, GameEngine vehicle) {
        vehicle.state = 0;
        vehicle.stateTime = 0;
        vehicle.vehicleType = type;
        vehicle.laneChange = 0;
        vehicle.lane = 7;
        vehicle.laneChangeCount = 0;
        vehicle.timeSinceLaneChange = 0;
        vehicle.trackX = 10240;
        vehicle.distance = 0;
        vehicle.score = 0;
        vehicle.event = 0;
        vehicle.gear = 0;
        vehicle.deceleration = -1024;
        vehicle.speed = 0;
        vehicle.targetSpeed = 0;
        vehicle.maxSpeed = 0;
        vehicle.eventDuration = 0;
        vehicle.eventTime = 0;
        vehicle.laneOffset = 0;
        vehicle.sideVelocity = 0;
        vehicle.lap = 0;
        vehicle.queuedEvent = 27;
        vehicle.checkpointCount = 0;
        vehicle.slowedDown = false;
        vehicle.slowTime = 0;
        vehicle.raceTime = 0;
        // -1 means no countdown. The countdown is armed only when the vehicle crosses the start
        // line at 30.0.
        vehicle.startDelay = -1;
        vehicle.checkpointEvent = 0;
        vehicle.finished = false;
        vehicle.hitCount = 0;
        vehicle.rank = -1;
        vehicle.previousLapTime = -1;
        vehicle.finalTime = 0;
        vehicle.lapDelta = 99999;
        vehicle.retired = false;
        vehicle.bonus = 0;
        vehicle.place = 0;
        vehicle.penalty = 0;
        // Runs last, so the table values replace the condition, water and deceleration set above.
        // data must already hold loaded tables.
        vehicle.loadStats();
    }

    /**
     * True only in state 1 while the countdown is still positive. advance then spends the time on
     * startDelay and does not move the vehicle.
     */
    public static boolean isCountingDown(GameEngine vehicle) {
        return 1 == vehicle.state && vehicle.startDelay > 0;
    }

    /**
     * Decides whether a vehicle at position may move one lane. It rejects the outer lanes. With
     * checkState it also rejects states without flag 3, speeds under 5.0 and running events. It
     * then rejects blocking terrain at the target lane's front and rear, and markers that the
     * change would run into in either lane.
     */
    public static boolean canChangeLane(int position, int currentLane, boolean left, boolean checkState, GameEngine vehicle) {
        Camera track = vehicle.race.camera;
        if (left && currentLane <= 0 || !left && currentLane >= track.laneCount - 1) {
            return false;
        }
        if (checkState) {
            if (!testFlag(vehicle.state, 3, vehicle.race)) {
                return false;
            }
            // 5120 is 5.0 in fixed point. Slower vehicles, or vehicles busy with an event, may not
            // start a change of their own.
            if (vehicle.speed < 5120 || vehicle.eventDuration > 0) {
                return false;
            }
        }
        int targetLane = currentLane + (left ? -1 : 1);
        int terrain = getMarkerAt(position, targetLane, 1, track);
        // The terrain table has 14 bytes per terrain type. A 1 in column 1 blocks entering the
        // lane, and a check further down also tests column 0.
        if (terrain != 0 && vehicle.data.terrain[14 * terrain + 1] == 1) {
            return false;
        }
        // Stats column 5 is the vehicle length. The rear check looks half a length back, so length
        // 40 checks (40 * 50 << 10) / 100 = 20480, which is 20.0, behind.
        int length = vehicle.data.stats[vehicle.vehicleType * 12 + 5];
        int rearTerrain = getMarkerAt(position - (length * 50 << 10) / 100, targetLane, 1, track);
        if (rearTerrain != 0 && vehicle.data.terrain[14 * rearTerrain + 1] == 1) {
            return false;
        }
        int velocity = computeSideVelocity(left, false, vehicle);
        int absVelocity = velocity < 0 ? -velocity : velocity;
        // changeTime is 15360 / |velocity| ms, computed with an extra 10-bit scale. A velocity of
        // 10 gives ((1536000 << 10) / 1000) >> 10 = 1536 ms.
        int changeTime = (int) (((long) 1536000 << 10) / (absVelocity * 100)) >> 10;
        int fasterSpeed = vehicle.speed > vehicle.targetSpeed ? vehicle.speed : vehicle.targetSpeed;
        // Distance covered during the change, using the higher of speed and targetSpeed so that a
        // vehicle still accelerating is not underestimated.
        int travel = fasterSpeed * changeTime / 1000;
        int targetAhead = distanceToNextMarker(position, targetLane, true, track);
        // When the target lane's next marker falls within that travel, terrain column 0 or 1 of
        // that marker forbids the change.
        if (checkState && travel >= targetAhead) {
            int next = getMarkerAt(position + targetAhead, targetLane, 1, track);
            if (vehicle.data.terrain[14 * next + 0] == 1 || vehicle.data.terrain[14 * next + 1] == 1) {
                return false;
            }
        }
        // In gear 0 the vehicle is braking. The change is refused when the time to bring speed to
        // 5.0 (|5120 - speed| / deceleration, in ms) is shorter than the time to cross a full
        // 20480-wide lane at this velocity.
        if (vehicle.gear == 0) {
            int minTime = (int) (((long) 20480 << 10) / absVelocity) >> 10;
            int difference = 5120 - vehicle.speed;
            if (difference < 0) {
                difference = -difference;
            }
            if ((int) (((long) difference << 10) / vehicle.deceleration) * 1000 >> 10 < minTime) {
                return false;
            }
        }
        // A directional marker (1 to 3) ahead in the current lane blocks the change when it still
        // affects the vehicle and lies within the travel distance.
        int currentAhead = distanceToNextMarker(position, currentLane, true, track);
        if (travel >= currentAhead) {
            int next = getMarkerAt(position + currentAhead, currentLane, 1, track);
            if (isDirectional(next) && affectsVehicle(next, vehicle)) {
                return false;
            }
        }
        return true;
    }

    /**
     * applyAction sets checkpointEvent to 1 for a marker 18 and to 2 for a marker 16.
     */
    public static boolean hasCheckpointEvent(GameEngine vehicle) {
        return 2 == vehicle.checkpointEvent || 1 == vehicle.checkpointEvent;
    }

    /**
     * stateTime is reset only on a real change. Entry actions: state 1 shifts up once and zeroes
     * speed, state 3 drops to gear 0 and adds 10000 ms, state 4 fixes raceTime and finalTime and
     * ends the stage through endStage, and state 10 drops to gear 0.
     */
    public static void setState(int newState, GameEngine vehicle) {
        if (newState != vehicle.state) {
            vehicle.stateTime = 0;
        }
        vehicle.state = newState;
        switch (newState) {
            case 1:
                // An internal gear-up (fromPlayer false) skips the flag 4 check, so it also works
                // at the start.
                handleInput(0, false, vehicle);
                vehicle.speed = 0;
                break;
            case 3:
                setGear(0, vehicle);
                vehicle.raceTime += 10000;
                break;
            case 4:
                vehicle.raceTime = vehicle.race.clock
                        + getCourseParameter(vehicle.vehicleType, vehicle.race.camera.checkpointCount, false, vehicle.race.camera)
                        - vehicle.raceTime + vehicle.raceTime;
                vehicle.finalTime = vehicle.raceTime;
                endStage(vehicle.race);
                break;
            case 10:
                setGear(0, vehicle);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the event that a terrain type calls for, or that a marker calls for when type is 12.
     * Other types take the event from values column 0 and its duration from column 1, scaled to ms
     * by getScaledField, and only while in gear. Type 12 picks a random event from the marker's
     * terrain row.
     */
    public static void applyTerrainEvent(int type, int terrain, GameEngine vehicle) {
        if (12 != type) {
            int newEvent = getScaledField(0, type, vehicle.data);
            if (newEvent != 0 && vehicle.gear != 0) {
                vehicle.event = newEvent;
                vehicle.eventTime = 0;
                vehicle.eventDuration = getScaledField(1, type, vehicle.data);
            }
        } else {
            // Normal speed uses count column 2 with events from column 3 on. Above 62.0 (63488) it
            // uses count column 6 with events from column 7.
            int column = 3;
            byte count = vehicle.data.terrain[14 * terrain + 2];
            if (vehicle.speed > 63488) {
                column = 7;
                count = vehicle.data.terrain[14 * terrain + 6];
            }
            if (count > 0) {
                if (count > 1) {
                    // randomShort is inclusive, so a count of 3 picks column 3, 4 or 5, or 7, 8 or
                    // 9 at high speed.
                    column += randomShort((short) 0, (short) (count - 1));
                }
                vehicle.event = vehicle.data.terrain[14 * terrain + column];
                vehicle.eventTime = 0;
                // eventDurations holds 27 bytes per class, and each byte is scaled by 50 into ms.
                vehicle.eventDuration = vehicle.data.eventDurations[27 * vehicle.vehicleType + vehicle.event] * 50;
            }
        }
        // During a change to the left, events 4, 7 and 9 become 3, 6 and 8. Otherwise events 13
        // and 17 randomly stay as they are or drop by one.
        if (vehicle.laneChange == 1) {
            if (vehicle.event == 4) {
                vehicle.event = 3;
            } else if (vehicle.event == 7) {
                vehicle.event = 6;
            } else if (vehicle.event == 9) {
                vehicle.event = 8;
            }
        } else if (vehicle.event == 13) {
            vehicle.event = 13 - randomShort((short) 0, (short) 1);
        } else if (vehicle.event == 17) {
            vehicle.event = 17 - randomShort((short) 0, (short) 1);
        } else if (vehicle.event == 5) {}
    }

    /**
     * Begins or extends a lateral move and clears any running event. A voluntary change (pushed 0)
     * only nudges laneOffset by one unit in the chosen direction. A push from a marker action
     * shoves the vehicle at once by a speed-dependent amount, possibly into the next lane.
     */
    public static void startLaneChange(boolean left, int pushed, GameEngine vehicle) {
        if (vehicle.laneChange == 0) {
            vehicle.laneChangeCount = 1;
            vehicle.timeSinceLaneChange = -1;
        } else {
            // A change already in progress only counts up. advance uses laneChangeCount to decide
            // whether finishing wobbles hard.
            vehicle.laneChangeCount++;
        }
        vehicle.sideVelocity = computeSideVelocity(left, pushed != 0, vehicle);
        vehicle.laneChange = left ? 1 : 2;
        if (pushed != 0) {
            // The shove is speed * 12 / (gear-3 entry * 4 - 5) + 4096. Speed 40960 with a gears
            // entry of 10 gives 491520 / 35 + 4096 = 14043 + 4096 = 18139.
            int shift = vehicle.speed * 12 / (vehicle.data.gears[vehicle.vehicleType * 4 + 3] * 4 - 5) + 4096;
            int offset = vehicle.laneOffset > shift ? vehicle.laneOffset : shift;
            // With the shove of 18139, the offset passes 10240, so the lane changes and the rest
            // |18139 - 20480| = 2341 becomes the offset in the new lane, on the side the vehicle
            // came from.
            if (offset >= 10240) {
                // Pushed past the middle between lanes: move into the next lane
                vehicle.lane += left ? -1 : 1;
                int rest = offset - 20480;
                if (rest < 0) {
                    rest = -rest;
                }
                vehicle.laneOffset = rest * (left ? 1 : -1);
            } else {
                vehicle.laneOffset = offset * (left ? -1 : 1);
            }
            // The new lane's terrain changes targetSpeed. This runs only while no event is active,
            // because the event reset comes after it.
            if (vehicle.eventDuration == 0) {
                updateTargetSpeed(vehicle);
            }
        } else {
            // ((±1) << 10) / 1000 is ±1, a single fixed-point unit. It is only enough for advance
            // to see the direction, and sideVelocity does the actual moving.
            vehicle.laneOffset = ((left ? -1 : 1) << 10) / 1000;
        }
        vehicle.event = 0;
        vehicle.eventTime = 0;
        vehicle.eventDuration = 0;
    }

    /**
     * States 5, 7 and 8 count as crashed. applyAction returns 5 or 7 when a directional marker
     * stops the vehicle.
     */
    public static boolean isCrashed(GameEngine vehicle) {
        return 5 == vehicle.state || 7 == vehicle.state || 8 == vehicle.state;
    }

    /**
     * Derives maxSpeed from the gear and from the engine stat limited by condition. It then scales
     * maxSpeed down by the terrain's drag (values column 2), cuts it to 80 % during a lane change,
     * and sets targetSpeed with a floor of 5.0 while in gear. It also restarts slowTime when the
     * loss starts to matter and resets deceleration from stats column 3.
     */
    public static void updateTargetSpeed(GameEngine vehicle) {
        // limit is the lower of stats column 1 and column 0 minus the whole-unit condition.
        int available = vehicle.data.stats[vehicle.vehicleType * 12 + 0] - (vehicle.condition >> 10);
        int power = vehicle.data.stats[vehicle.vehicleType * 12 + 1];
        int limit = power;
        if (available < power) {
            limit = available;
        }
        int scaled = limit * 20 << 10;
        int fullPower = vehicle.data.stats[vehicle.vehicleType * 12 + 1];
        // Fixed point with 10 fractional bits; limit is the lower of power and remaining condition.
        // For example, with limit equal to power, the term is 20480 / 100 = 204, so each gear unit
        // yields 1024 - 204 = 820.
        vehicle.maxSpeed = scaled / (100 * fullPower) * -(vehicle.data.gears[vehicle.gear + vehicle.vehicleType * 4] * 4)
                + (vehicle.data.gears[vehicle.gear + vehicle.vehicleType * 4] * 4 << 10);
        // percent = 100 - drag * (whole-unit maxSpeed - 108) / 20, capped at 100. Drag 2 at
        // maxSpeed 128 gives 100 - 2 * 20 / 20 = 98, and speeds under 108 exceed 100 and are
        // capped.
        int percent = 100 - getScaledField(2, getTerrainAt(vehicle.distance, vehicle.lane, vehicle.race.camera), vehicle.data)
                * ((vehicle.maxSpeed >> 10) - 108) / 20;
        if (100 < percent) {
            percent = 100;
        }
        if (vehicle.laneChange != 0) {
            // The 80 % cut comes after percent is computed, so the drag term uses the full
            // maxSpeed.
            vehicle.maxSpeed = vehicle.maxSpeed * 80 / 100;
        }
        vehicle.targetSpeed = vehicle.maxSpeed / 100 * percent;
        // The shift binds before the comparison, so slowed means at least 52 whole units are lost
        // to terrain.
        boolean slowed = vehicle.maxSpeed - vehicle.targetSpeed >> 10 > 51;
        if (!vehicle.slowedDown && slowed) {
            vehicle.slowTime = 0;
        }
        vehicle.slowedDown = slowed;
        if (vehicle.gear != 0) {
            // Never lets a moving gear target fall under 5.0, so terrain drag cannot stall a
            // vehicle that is in gear.
            if (vehicle.targetSpeed < 5120) {
                vehicle.targetSpeed = 5120;
            }
        }
        vehicle.deceleration = vehicle.data.stats[vehicle.vehicleType * 12 + 3] << 10;
    }

    /**
     * Returns the lateral speed in laneOffset units per ms. A pushed change (initial) uses the
     * column 10 rate. A voluntary change interpolates by current speed between the column 11 rate
     * at the low end and the column 10 rate at the high end. The sign follows the direction.
     */
    public static int computeSideVelocity(boolean left, boolean initial, GameEngine vehicle) {
        int velocity;
        if (initial) {
            velocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 10] * 10);
        } else {
            int minVelocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 11] * 10);
            int maxVelocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 10] * 10);
            int gearFactor = vehicle.data.gears[vehicle.vehicleType * 4 + 3] * 4 - 5;
            // The speed window scales with the top gear: a gearFactor of 35 gives low 30720 * 35 /
            // 100 = 10752 and high 81920 * 35 / 100 = 28672.
            int low = 30720 * gearFactor / 100;
            int high = 81920 * gearFactor / 100;
            // Interpolates between the two velocities by the current speed
            velocity = clamp((int) (((long) (int) ((long) (maxVelocity - minVelocity) * (clamp(vehicle.speed, low, high) - low) >> 10) << 10) / (high - low)) + minVelocity, minVelocity,
                    maxVelocity);
        }
        if (left) {
            return velocity * -1;
        }
        return velocity;
    }

    /**
     * While race.conditionLocked is set, only increases are accepted. Any value below zero is
     * stored as 0.
     */
    public static void setCondition(int value, GameEngine vehicle) {
        if (vehicle.race.conditionLocked) {
            if (!(value > vehicle.condition)) {
                return;
            }
        }
        if (value < 0) {
            vehicle.condition = 0;
        } else {
            vehicle.condition = value;
        }
    }

    public static boolean affectsVehicle(int terrain, GameEngine vehicle) {
        // Terrain 3 stops mattering only when condition equals exactly the maximum (stats index 0,
        // shifted to fixed point). Other terrains matter only while condition is above 0.
        if (3 == terrain) {
            if (vehicle.condition == vehicle.data.stats[vehicle.vehicleType * 12 + 0] << 10) {
                return false;
            }
        }
        if (3 != terrain) {
            if (vehicle.condition <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a control action: 0 gear up, 1 gear down, 2 and 3 steer left and right, 4 releases
     * steering, 5 restarts. Player actions are gated by state flag 4 and by restartsLeft, and
     * internal calls with fromPlayer false skip those gates.
     */
    public static void handleInput(int action, boolean fromPlayer, GameEngine vehicle) {
        switch (action) {
            case 0:
                if (vehicle.gear < 3 && (!fromPlayer || testFlag(vehicle.state, 4, vehicle.race))) {
                    vehicle.gear++;
                    updateTargetSpeed(vehicle);
                }
                break;
            case 1:
                // A player cannot shift below gear 1, but internal calls, such as setGear(0), can
                // reach gear 0.
                if (fromPlayer && vehicle.gear > 1 && testFlag(vehicle.state, 4, vehicle.race) || !fromPlayer && vehicle.gear > 0) {
                    vehicle.gear--;
                    updateTargetSpeed(vehicle);
                }
                break;
            case 2:
            case 3:
                {
                    boolean left = action == 2;
                    // Pressing the direction already being moved in returns at once, so steering
                    // is not updated either.
                    if (2 == action && 1 == vehicle.laneChange || 3 == action && 2 == vehicle.laneChange) {
                        return;
                    }
                    // The check runs against the current distance and lane. A refused change still
                    // records the steering so that advance retries it later.
                    if (canChangeLane(vehicle.distance, vehicle.lane, left, true, vehicle)) {
                        if (vehicle.laneChange == 0) {
                            startLaneChange(left, 0, vehicle);
                        } else {
                            vehicle.laneChange = left ? 1 : 2;
                            vehicle.sideVelocity *= -1;
                            vehicle.laneChangeCount = 1;
                        }
                    }
                    vehicle.steering = left ? 1 : 2;
                    break;
                }
            case 4:
                vehicle.steering = 0;
                break;
            case 5:
                // A player restart with no restarts left parks the vehicle in state 6. advance
                // restarts from state 6 only while restartsLeft is above zero.
                if (fromPlayer && vehicle.isPlayer()) {
                    if (vehicle.race.restartsLeft <= 0) {
                        setState(6, vehicle);
                        break;
                    }
                }
                // A restart shifts up one gear, enters state 2 and starts the event for the
                // terrain under the vehicle.
                handleInput(0, false, vehicle);
                setState(2, vehicle);
                applyTerrainEvent(getTerrainAt(vehicle.distance, vehicle.lane, vehicle.race.camera), 0, vehicle);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same rule as setCondition, with race.waterLocked in place of conditionLocked.
     */
    public static void setWater(int value, GameEngine vehicle) {
        if (vehicle.race.waterLocked) {
            if (!(value > vehicle.water)) {
                return;
            }
        }
        if (value < 0) {
            vehicle.water = 0;
        } else {
            vehicle.water = value;
        }
    }

    /**
     * Shifts one gear at a time through internal handleInput calls, so each step recomputes
     * targetSpeed. The loop ends only when the gear equals target, and handleInput allows gears 0
     * to 3.
     */
    public static void setGear(int target, GameEngine vehicle) {
        int direction = target > vehicle.gear ? 0 : 1;
        while (vehicle.gear != target) {
            handleInput(direction, false, vehicle);
        }
    }

    // The session's own vehicle; the rival shares its race but is not the player.
    public boolean isPlayer() {
        return this.race.engine == this;
    }

    // Event 2 is the jump; it lasts until the landing replaces the event.
    public static boolean isAirborne(GameEngine vehicle) {
        return 2 == vehicle.event;
    }

    public static boolean hasPenalty(GameEngine vehicle) {
        return vehicle.penalty > 0;
    }

    public static void resetControls(int state, Controls controls) {
        controls.state = state;
    }

    // Race mode 0 is the rally; any other mode is a single timed race.
    public static boolean isTimeTrial(GameState2 race) {
        return race.raceMode != 0;
    }

    // Sends leave events up the old focus chain and enter events down the new one
    public static void notifyFocusPath(Element from, Element to, int depthDifference) {
        // The recursion stops at the common ancestor, and nodes from there up get neither event.
        if (from == to) {
            return;
        }
        int remaining = depthDifference;
        Element entered = null;
        // A difference of zero or less means the old chain is at least as deep, so its current
        // node gets the leave event (-128, param 0) before the walk climbs.
        if (depthDifference <= 0) {
            Element left = from;
            dispatchEvent(left, -128, 0, left);
            from = from.parent;
            remaining = depthDifference + 1;
        }
        // A difference of zero or more climbs the new chain. Its node is notified only after the
        // recursion returns, so enter events (-128, param 1) run from the shared ancestor
        // downward.
        if (depthDifference >= 0) {
            entered = to;
            to = to.parent;
            remaining--;
        }
        notifyFocusPath(from, to, remaining);
        if (entered != null) {
            Element target = entered;
            dispatchEvent(target, -128, 1, target);
        }
    }

    /**
     * Counts the depth of both nodes, with a root counting 1, and lets notifyFocusPath send leave
     * and enter events along the two chains. focused changes before any event fires. previous must
     * not be null, since its chain is walked.
     */
    public static void setFocus(Element node, Game owner) {
        Element target = node.getSelf();
        Element previous = owner.focused;
        owner.focused = target;
        Element cursor = target;
        int newDepth = 0;
        do {
            newDepth++;
        } while ((cursor = cursor.parent) != null);
        Element oldCursor = previous;
        int oldDepth = 0;
        do {
            oldDepth++;
        } while ((oldCursor = oldCursor.parent) != null);
        notifyFocusPath(previous, target, newDepth - oldDepth);
    }

    public static void setActive(boolean active, Game owner) {
        // Acts only on a real change. On activation, a key still recorded as held is first
        // replayed as a release, so the element does not keep a stale press.
        if (owner.active != active) {
            owner.active = active;
            if (active) {
                if (owner.heldKey != 0) {
                    handleKey(owner.heldKey, true, owner);
                }
                owner.resume();
            } else {
                owner.pause();
            }
        }
    }

    public static byte languageIndex(String code, Game owner) {
        code = code.toLowerCase();
        // Each code takes three characters in the list, so the result is position / 3 + 3. en
        // gives 3, es 4, fr 5, de 7 and it 8, the same numbers setLanguage stores, and an unknown
        // code returns 1.
        int position = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi").indexOf(code);
        if (position == -1) {
            return 1;
        }
        return (byte) (3 + position / 3);
    }

    /**
     * Tracks one held key at a time. A press while another key is held first releases that key and
     * sends the new press again only when strictKeys is off. A fresh press dispatches -121 and
     * then, if focus did not move, -120. Releasing the held key dispatches -122 with the mapped
     * code.
     */
    public static void handleKey(byte key, boolean released, Game owner) {
        byte mapped = key;
        // keyMap translates a code when its entry is nonzero, and a zero entry keeps the raw code.
        if (owner.keyMap[key] != 0) {
            mapped = owner.keyMap[key];
        }
        byte held = owner.heldKey;
        Element focused = owner.focused;
        if (released) {
            if (held == key) {
                owner.heldKey = 0;
                dispatchEvent(focused, -122, mapped, focused);
            } else if (held != 0 && owner.strictKeys) {
                handleKey(held, true, owner);
            }
        } else if (held != 0) {
            handleKey(held, true, owner);
            if (!owner.strictKeys) {
                handleKey(key, false, owner);
            }
        } else {
            owner.heldKey = key;
            owner.repeatTime = Integer.MAX_VALUE;
            dispatchEvent(focused, -121, mapped, focused);
            if (owner.focused == focused) {
                dispatchEvent(focused, -120, mapped, focused);
            }
        }
    }

    /**
     * Maps canvas key codes to internal key numbers. The digit characters 48 to 57 become 1 to 10,
     * 42 becomes 11 and 35 becomes 12. Codes 1, 2, 5, 6 and 8 become 15, 13, 14, 16 and 17, and
     * -9996 and -9997 become 17 and 18. Everything else gives 0.
     */
    public static byte mapKeyCode(int keyCode, GameCanvas target) {
        if (keyCode < 32) {
            if (keyCode < 0) {
                if (keyCode == -9996) {
                    return 17;
                }
                if (keyCode == -9997) {
                    return 18;
                }
            } else {
                switch (keyCode) {
                    case 1:
                        return 15;
                    case 2:
                        return 13;
                    case 5:
                        return 14;
                    case 6:
                        return 16;
                    case 8:
                        return 17;
                    default:
                        break;
                }
            }
        } else if (keyCode < 48) {
            if (keyCode == 42) {
                return 11;
            }
            if (keyCode == 35) {
                return 12;
            }
        } else if (keyCode <= 57) {
            return (byte) (keyCode - 48 + 1);
        }
        return 0;
    }

    public static void setPosition(short x, short y, Element node) {
        // Invalidates before and after the change so that both the old and new bounds count as
        // dirty.
        invalidate(node);
        node.left = x;
        node.top = y;
        node.layout();
        invalidate(node);
    }

    public static void setSize(short width, short height, Element node) {
        invalidate(node);
        node.width = width;
        node.height = height;
        node.layout();
        invalidate(node);
    }

    public static void setVisible(boolean visible, Element node) {
        if (node.visible != visible) {
            // Acts only on a change, so onVisibilityChanged never fires twice for the same value.
            node.visible = visible;
            node.onVisibilityChanged();
            invalidate(node);
        }
    }

    public static void setCenter(short centerX, short centerY, Element node) {
        invalidate(node);
        // With centre 120 and width 40, left becomes 100.
        node.left = (short) (centerX - node.width / 2);
        node.top = (short) (centerY - node.height / 2);
        node.layout();
        invalidate(node);
    }

    /**
     * Adds the left offset of each node on the way up the parent chain and subtracts each parent's
     * horizontal scroll. A root returns its own left.
     */
    public static short absoluteX(Element node) {
        Container parent = node.parent;
        if (parent != null) {
            return (short) (node.left + absoluteX(parent) - parent.scrollX);
        }
        return node.left;
    }

    // Offers the event to the target and then to each of its ancestors until one consumes it
    public static void dispatchEvent(Element source, int eventId, int param, Element target) {
        Element current = target;
        do {
            // handleEvent is tried before handleCommand at each level, and a true from either
            // stops the walk.
            if (current.handleEvent(source, eventId, param)) {
                return;
            }
            if (current.handleCommand(source, eventId, param)) {
                return;
            }
        } while ((current = current.parent) != null);
    }

    /**
     * Climbs to the top of the chain. Only a tree whose root is the frame counts as attached, and
     * setParent changes focus state only for attached widgets.
     */
    public static boolean isAttached(Element node) {
        Element cursor = node;
        Element top;
        do {
            top = cursor;
        } while ((cursor = cursor.parent) != null);
        return top == dakarState.frame;
    }

    public static void invalidate(Element node) {
        // The node is not used, so every change marks the whole root frame dirty.
        dakarState.frame.dirty = true;
    }

    public static void readNode(ParseState stream, Element node) {
        // Bounds come as four variable-length shorts, and visibility is bit 0 of the following
        // byte.
        node.left = readShort(stream);
        node.top = readShort(stream);
        node.width = readShort(stream);
        node.height = readShort(stream);
        node.visible = (readByte(stream.reader) & 1) != 0;
    }

    public static boolean initialized;
    public static int frameCount;
    public static String text;
    public int posX;
    public int posY;
    public static String title;
    public int angle;
    public int acceleration;
    public int rpm;
    public int fuel;
    public int checkpoint;
    public static int threadCount = 0;
    public int flags;
    public int mode;
    public int targetX;
    public int targetY;
    public int velocity;
    public static int tick;
    public Controls controller;

    // Vertical position on screen, following the parent chain and its scrolling
    public static short getScreenY(Element widget) {
        Container parent = widget.parent;
        if (parent != null) {
            return (short) (widget.top + getScreenY(parent) - parent.scrollY);
        }
        return widget.top;
    }

    // Detaches the widget from its current parent and appends it to the given container
    public static void setParent(Container container, Element widget) {
        Container oldParent = widget.parent;
        if (oldParent != null) {
            // Only an attached widget loses its focused state and repaint when it leaves its
            // parent.
            if (isAttached(widget)) {
                invalidate(widget);
                widget.setFocused(false);
            }
            Element next = widget.next;
            Element previous = null;
            // Finds the predecessor by walking the singly linked child list from the old parent's
            // head.
            for (Element child = oldParent.firstChild; child != null && widget != child; child = child.next) {
                previous = child;
            }
            if (next == null) {
                // Removing the tail makes the predecessor the new tail, which is null when the
                // widget was the only child.
                oldParent.lastChild = previous;
            }
            if (previous != null) {
                previous.next = next;
            } else {
                oldParent.firstChild = next;
            }
            widget.next = null;
            invalidate(widget);
        }
        widget.parent = container;
        if (container != null) {
            Element last = container.lastChild;
            widget.next = null;
            if (last != null) {
                last.next = widget;
            } else {
                container.firstChild = widget;
            }
            container.lastChild = widget;
            invalidate(widget);
            // After the append, an attached widget is invalidated and marked focused again.
            if (isAttached(widget)) {
                invalidate(widget);
                widget.setFocused(true);
            }
        }
    }

    public static void setBounds(short x, short y, short width, short height, Element widget) {
        invalidate(widget);
        widget.left = x;
        widget.top = y;
        widget.width = width;
        widget.height = height;
        widget.layout();
        invalidate(widget);
    }

    public static void stopChannels(AudioPlayerListener manager) {
        // Every acquireLock is matched by one decrement of lockCounts for the current thread on each
        // return path.
        acquireLock();
        // The loop runs once, over channel 0.
        for (int index = 0; index < 1; index++) {
            stopChannel(manager.channels[index]);
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    public static AudioPlayerListener getAudioManager() {
        AudioPlayerListener manager = dakarState.audioManager;
        if (manager == null) {
            // A missing manager yields a new one on every call, and it is not stored in dakarState,
            // unlike the shared state below.
            return new AudioPlayerListener();
        }
        return manager;
    }

    /**
     * Clears the first of the four pool slots holding this sound, under the lock. A sound that is
     * not in the pool changes nothing.
     */
    public static void removeSound(Mask sound, AudioPlayerListener manager) {
        acquireLock();
        for (int index = 0; index < 4; index++) {
            if (manager.slotSounds[index] == sound) {
                manager.slotSounds[index] = null;
                break;
            }
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    /**
     * Creates the shared state the first time it is needed and keeps it in dakarState for later
     * calls.
     */
    public static SharedState getSharedState() {
        if (dakarState.sharedState == null) {
            dakarState.sharedState = new SharedState();
        }
        return dakarState.sharedState;
    }

    /**
     * Scrolls the container by the delta that computeScrollDelta finds, so that the widget lies
     * inside the container's bounds.
     */
    public static void scrollIntoView(Element widget, boolean preferEnd, Container container) {
        short[] delta = new short[2];
        computeScrollDelta(delta, widget, preferEnd, container);
        scrollBy(delta[0], delta[1], container);
    }

    public static void setScroll(short scrollX, short scrollY, Container container) {
        container.scrollX = scrollX;
        container.scrollY = scrollY;
        invalidate(container);
    }

    public static void scrollBy(short dx, short dy, Container container) {
        container.scrollX += dx;
        container.scrollY += dy;
        invalidate(container);
    }

    // Computes how far the container must scroll so that the widget becomes visible
    public static void computeScrollDelta(short[] delta, Element widget, boolean preferEnd, Container container) {
        int deltaX = 0;
        int deltaY = 0;
        int offsetX = 0;
        int offsetY = 0;
        // Adds up the offsets of the containers between widget and container. container must be
        // one of the widget's ancestors, since the loop stops only on reaching it.
        for (Container parent = widget.parent; parent != container; parent = parent.parent) {
            offsetX += parent.left - parent.scrollX;
            offsetY += parent.top - parent.scrollY;
        }
        int left = offsetX + widget.left - container.scrollX;
        int top = offsetY + widget.top - container.scrollY;
        int rightOverflow = left + widget.width - container.width;
        int bottomOverflow = top + widget.height - container.height;
        if (left < 0) {
            deltaX = left;
        }
        // When the widget both starts left of the view and is too wide, preferEnd picks the right
        // edge and otherwise the left edge wins. With left -5, width 50 and a container width of
        // 40, rightOverflow is 5, so the delta is -5 without preferEnd and 5 with it.
        if ((preferEnd || left >= 0) && rightOverflow > 0) {
            deltaX = rightOverflow;
        }
        if (top < 0) {
            deltaY = top;
        }
        if ((preferEnd || top >= 0) && bottomOverflow > 0) {
            deltaY = bottomOverflow;
        }
        delta[0] = (short) deltaX;
        delta[1] = (short) deltaY;
    }

    /**
     * Paints visible children in list order, so later children draw over earlier ones.
     */
    public static void paintChildren(SpriteRenderer target, Container container) {
        for (Element child = container.firstChild; child != null; child = child.next) {
            if (child.visible) {
                child.paint(target);
            }
        }
    }

    /**
     * Follows next links index times. index must be below the child count.
     */
    public static Element getChild(int index, Container container) {
        Element child = container.firstChild;
        for (int position = 0; position < index; position++) {
            child = child.next;
        }
        return child;
    }

    public static void unschedule(Component animation, HandlerQueue list) {
        // The entry is set to null in place rather than removed, so the other handlers keep their
        // positions, and dirty is raised.
        int index = list.handlers.indexOf(animation);
        if (index >= 0) {
            list.handlers.setElementAt(null, index);
            list.dirty = true;
        }
    }

    public static void finishTransition(TreeNode popup) {
        Game root = dakarState.frame;
        byte transitionMode = root.transitionMode;
        Element previous;
        // Mode 1 takes the replaced popup from the root's top. Other modes take it from
        // popup.previous.
        if (transitionMode == 1) {
            previous = root.topPopup;
        } else {
            previous = popup.previous;
        }
        TreeNode previousPopup = (TreeNode) previous;
        Container container = null;
        if (previous != null) {
            // A popup without a parent is placed in the container that held the popup it replaces.
            if (popup.parent == null) {
                container = previous.parent;
            }
            // Mode 1 sends -117 to the old top with the new popup as target and makes the new
            // popup the top. Mode 2 detaches the old popup from the tree.
            if (transitionMode == 1) {
                dispatchEvent(previousPopup, -117, -1, popup);
                root.topPopup = popup;
            } else if (transitionMode == 2) {
                setParent(null, previousPopup);
            }
            if (container != null) {
                setParent(container, popup);
            }
        }
        // The cursor resets and the popup takes focus last, after any reparenting, so that the
        // focus events see the final tree.
        root.cursorIndex = 0;
        setFocus(popup, dakarState.frame);
        root.transitionMode = 0;
    }

    public static void closePopup(int transition) {
        Game root = dakarState.frame;
        // topPopup must not be null. With a previous popup, a mode 1 transition back to it starts.
        // Otherwise the root takes focus and the top popup is detached.
        TreeNode top = root.topPopup;
        TreeNode previous = top.previous;
        if (previous != null) {
            startTransition((byte) 1, previous, transition);
        } else {
            setFocus(root, dakarState.frame);
            root.topPopup = null;
            setParent(null, top);
        }
    }

    public static void startTransition(byte transitionMode, TreeNode popup, int transition) {
        Game root = dakarState.frame;
        // Transition -2 pushes the popup: it remembers the current top in previous and becomes the
        // new top.
        if (transition == -2) {
            popup.previous = root.topPopup;
            root.topPopup = popup;
        }
        root.transitionMode = transitionMode;
        // Focus stays on the root until finishTransition gives it to the popup.
        setFocus(root, dakarState.frame);
        // -118 goes to the current top popup, which is the new popup itself when it was just
        // pushed.
        dispatchEvent(root.topPopup, -118, transition, popup);
    }

    // Appends a zero-terminated byte string, growing the buffer in steps of 8 bytes
    public static ByteString append(byte[] suffix, ByteString target) {
        int total = length(target.bytes) + length(suffix);
        if (total + 1 > target.bytes.length) {
            byte[] oldBytes = target.bytes;
            // The new capacity is the next multiple of 8 above total + 1. total 12 gives ((13 >>
            // 3) + 1) << 3 = 16.
            target.bytes = new byte[(total + 1 >> 3) + 1 << 3];
            byte[] newBytes = target.bytes;
            int index = 0;
            // Copies the old bytes up to and including their terminator, so only the used part
            // moves over.
            while (true) {
                byte value = oldBytes[index];
                newBytes[index] = value;
                if (value == 0) {
                    break;
                }
                index++;
            }
        }
        byte[] bytes = target.bytes;
        // length(suffix) + 1 bytes are copied so that the terminator comes along.
        copyBytes(bytes, suffix, length(bytes), 0, length(suffix) + 1);
        return target;
    }

    /**
     * Appends the suffix to a new ByteString built from source.bytes and returns that new string.
     */
    public static ByteString concat(byte[] suffix, ByteString source) {
        ByteString result = new ByteString(source.bytes);
        append(suffix, result);
        return result;
    }

    public static ByteString copy(ByteString source, ByteString target) {
        assign(source.bytes, 0, length(source.bytes), target);
        return target;
    }

    /**
     * Allocates count + 1 bytes and copies until count bytes or a zero. The last byte is always
     * set to the terminator.
     */
    public static void assign(byte[] source, int offset, int count, ByteString target) {
        target.bytes = null;
        target.bytes = new byte[count + 1];
        copyBytes(target.bytes, source, 0, offset, count);
        target.bytes[target.bytes.length - 1] = 0;
    }

    public static ByteString fromString(String value) {
        // getBytes uses the platform's default encoding.
        byte[] bytes = value.getBytes();
        ByteString result = new ByteString();
        assign(bytes, 0, bytes.length, result);
        return result;
    }

    // Length of a zero-terminated byte string
    public static int length(byte[] bytes) {
        // The array must contain a zero byte, or the scan runs past its end.
        int count;
        for (count = 0; bytes[count] != 0; count++) {}
        return count;
    }

    // Copies up to count bytes, stopping after a terminating zero
    public static void copyBytes(byte[] destination, byte[] source, int destinationOffset, int sourceOffset, int count) {
        for (int index = 0; index < count; index++) {
            destination[destinationOffset + index] = source[sourceOffset + index];
            if (source[sourceOffset + index] == 0) {
                break;
            }
        }
    }

    // Writes the decimal digits so that they end at index 15; returns the index of the first character
    public static int formatInt(byte[] buffer, int value) {
        // buffer needs at least 16 bytes. -42 writes '-', '4' and '2' at indexes 12 to 14 and
        // returns 12.
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int position = 15;
        buffer[15] = 0;
        do {
            position--;
            buffer[position] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            position--;
            buffer[position] = 45;
        }
        return position;
    }

    public static String toJavaString(ByteString source) {
        // Each byte is cast straight to a char, with no charset decoding.
        char[] chars = new char[length(source.bytes)];
        for (int index = 0; index < length(source.bytes); index++) {
            chars[index] = (char) source.bytes[index];
        }
        return new String(chars);
    }

    // Writes each character as two bytes, high byte first; returns the offset after the last byte
    public static int writeChars(String value, byte[] buffer, int offset) {
        int length = value.length();
        for (int index = 0; index < length; index++) {
            char character = value.charAt(index);
            buffer[offset] = (byte) (character >>> 8);
            int next = offset + 1;
            offset = next + 1;
            buffer[next] = (byte) (character & 0xff);
        }
        return offset;
    }

    public static short[] center(short[] rect) {
        // Returns the centre of an x, y, width, height array, using integer halves.
        return point((short) (rect[0] + rect[2] / 2), (short) (rect[1] + rect[3] / 2));
    }

    public static short[] rect(short x, short y, short width, short height) {
        short[] rect = new short[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        return rect;
    }

    /**
     * Intersects the rectangle with the surface's clip, makes that intersection the Graphics clip
     * and fills it.
     */
    public static void fillClipped(short x, short y, short width, short height, RectPainter surface) {
        int clipRight = surface.clipX + surface.clipWidth;
        int right = x + width;
        int clipBottom = surface.clipY + surface.clipHeight;
        int bottom = y + height;
        if (surface.clipX > x) {
            x = surface.clipX;
        }
        if (surface.clipY > y) {
            y = surface.clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        Graphics graphics = surface.graphics;
        short clippedWidth = (short) (right - x);
        short clippedHeight = (short) (bottom - y);
        graphics.setClip(x, y, clippedWidth, clippedHeight);
        surface.graphics.fillRect(x, y, clippedWidth, clippedHeight);
    }

    public static void setClip(short x, short y, short width, short height, SpriteRenderer target) {
        // Stores the clip in absolute coordinates by adding the target's origin, the same space
        // drawRegion compares against.
        target.clipX = (short) (x + target.originX);
        target.clipY = (short) (y + target.originY);
        target.clipWidth = width;
        target.clipHeight = height;
    }

    // Draws a region of the image at the given position, limited to the current clip
    public static void drawRegion(Cell image, short x, short y, short sourceX, short sourceY, short width, short height, SpriteRenderer target) {
        // x and y are relative to the target origin, while the clip stored by setClip is already
        // absolute. With unclipped set, the whole region is used. Nothing is drawn when the
        // clipped width or height is zero or less. The target must be a RectPainter and the
        // image an ImageEncoder.
        short left = (short) (x + target.originX);
        short top = (short) (y + target.originY);
        short clippedLeft = left;
        short clippedTop = top;
        short clippedWidth = width;
        short clippedHeight = height;
        if (!target.unclipped) {
            short clipX = target.clipX;
            short clipY = target.clipY;
            int clipRight = clipX + target.clipWidth;
            int right = left + width;
            int clipBottom = clipY + target.clipHeight;
            int bottom = top + height;
            if (clipX > left) {
                clippedLeft = clipX;
            }
            if (clipY > top) {
                clippedTop = clipY;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            clippedWidth = (short) (right - clippedLeft);
            clippedHeight = (short) (bottom - clippedTop);
        }
        if (clippedWidth > 0 && clippedHeight > 0) {
            Image picture = ((ImageEncoder) image).icon;
            ((RectPainter) target).graphics.setClip(clippedLeft, clippedTop, clippedWidth, clippedHeight);
            ((RectPainter) target).graphics.drawImage(picture, clippedLeft - (sourceX + (clippedLeft - left)), clippedTop - (sourceY + (clippedTop - top)), 20);
            return;
        }
    }

    /**
     * Adds the animation to the frame's scheduler only if it is not already there, so scheduling
     * twice has no extra effect.
     */
    public static void schedule(Component animation) {
        HandlerQueue list = dakarState.frame.scheduler;
        int present;
        if (list.handlers.indexOf(animation) >= 0) {
            present = 1;
        } else {
            present = 0;
        }
        if (present == 0) {
            list.handlers.addElement(animation);
        }
    }

    public static short[] point(short x, short y) {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    public static short[] copyPoint(short[] source) {
        short[] point = new short[2];
        point[0] = source[0];
        point[1] = source[1];
        return point;
    }

    // Returns the object at the index, or the next one in order when the index is -1
    public static Object getObject(int index, ParseState pack) {
        if (index == -1) {
            index = pack.nextObject++;
        }
        return pack.objects[index];
    }

    // Reads one object record: 0 creates a new object, 1 is null, anything else refers to an object already loaded
    public static Object readObject(short type, boolean readType, boolean topLevel, ParseState pack) {
        short tag = readShort(pack);
        // Tag 0 starts a new object, and with readType the kind comes from the stream rather than
        // the caller.
        if (tag == 0) {
            short kind = type;
            if (readType) {
                kind = readShort(pack);
            }
            // The slot is reserved before the body is read, so this object's slot comes before
            // those of any nested objects it reads.
            int slot = pack.nextSlot;
            pack.nextSlot = slot + 1;
            Object[] loadedSlots = pack.slots;
            Object created;
            Object result;
            switch (kind) {
                case -6:
                    created = new Integer(readInt(pack.reader));
                    result = created;
                    break;
                case -4:
                    created = new Short(readShort(pack));
                    result = created;
                    break;
                case -3:
                    created = new Byte(readByte(pack.reader));
                    result = created;
                    break;
                case -2:
                    {
                        boolean flag;
                        if (readByte(pack.reader) != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        created = new Boolean(flag);
                        result = created;
                        break;
                    }
                case 1:
                    {
                        ImageEncoder image = new ImageEncoder();
                        created = image;
                        image.encode(pack);
                        result = created;
                        break;
                    }
                case 2:
                    {
                        // Kind 2 is a raw block of count * 3 + 4 bytes, and loadImageFromBytes
                        // later takes such an array as its palette argument.
                        int length = readShort(pack) * 3 + 4;
                        byte[] bytes = new byte[length];
                        readBytes(bytes, 0, length, pack.reader);
                        created = bytes;
                        result = created;
                        break;
                    }
                case 3:
                    {
                        FrameTable sheet = new FrameTable();
                        created = sheet;
                        // A frame sheet pairs its metric table of 8 shorts per frame with the
                        // image those frames are cut from.
                        sheet.data = (short[]) readObject((short) 4, false, false, pack);
                        sheet.image = (Cell) readObject((short) -21, true, false, pack);
                        result = created;
                        break;
                    }
                case 4:
                    // The count is in frames, and each frame holds 8 shorts.
                    created = readShorts(readShort(pack) << 3, pack);
                    result = created;
                    break;
                case 5:
                    {
                        TreeNode scene = new TreeNode();
                        created = scene;
                        scene.load(pack);
                        result = created;
                        break;
                    }
                case 6:
                    created = readShorts(readShort(pack), pack);
                    result = created;
                    break;
                case 7:
                    created = readByteArray(pack, null);
                    result = created;
                    break;
                case 8:
                    {
                        // Three unsigned bytes
                        short[] color = (short[]) (created = new short[3]);
                        byte red = readByte(pack.reader);
                        int redValue;
                        if (red < 0) {
                            redValue = red + 256;
                        } else {
                            redValue = red;
                        }
                        color[0] = (short) redValue;
                        byte green = readByte(pack.reader);
                        int greenValue;
                        if (green < 0) {
                            greenValue = green + 256;
                        } else {
                            greenValue = green;
                        }
                        color[1] = (short) greenValue;
                        byte blue = readByte(pack.reader);
                        int blueValue;
                        if (blue < 0) {
                            blueValue = blue + 256;
                        } else {
                            blueValue = blue;
                        }
                        color[2] = (short) blueValue;
                        result = created;
                        break;
                    }
                case 9:
                    {
                        AnimationList list = new AnimationList();
                        created = list;
                        list.delay = readInt(pack.reader);
                        boolean flag;
                        if (readByte(pack.reader) != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        list.running = flag;
                        list.period = readInt(pack.reader);
                        Vector items = list.items;
                        short count = readShort(pack);
                        items.removeAllElements();
                        items.ensureCapacity(count);
                        for (int index = 0; index < count; index++) {
                            items.addElement((Animation) readObject((short) -1, true, false, pack));
                        }
                        list.dirty = false;
                        result = created;
                        break;
                    }
                case 10:
                    {
                        Layer label = new Layer();
                        created = label;
                        readText(pack, label);
                        result = created;
                        break;
                    }
                case 11:
                    {
                        Container container = new Container();
                        created = container;
                        container.load(pack);
                        result = created;
                        break;
                    }
                case 12:
                    {
                        LoadableNode button = new LoadableNode();
                        created = button;
                        button.load(pack);
                        result = created;
                        break;
                    }
                case 13:
                    {
                        ItemList menu = new ItemList();
                        created = menu;
                        menu.load(pack);
                        result = created;
                        break;
                    }
                case 14:
                    {
                        ColoredElement box = new ColoredElement();
                        created = box;
                        readColored(pack, box);
                        result = created;
                        break;
                    }
                case 15:
                    {
                        ByteString string = new ByteString();
                        created = string;
                        short length = readShort(pack);
                        string.bytes = null;
                        byte[] bytes = new byte[length];
                        readBytes(bytes, 0, length, pack.reader);
                        string.bytes = bytes;
                        result = created;
                        break;
                    }
                case 16:
                    {
                        Effect gauge = new Effect();
                        created = gauge;
                        gauge.load(pack);
                        result = created;
                        break;
                    }
                case 17:
                    {
                        ToneMixer mixer = new ToneMixer();
                        created = mixer;
                        readMixer(pack, mixer);
                        result = created;
                        break;
                    }
                case 18:
                    {
                        Panel listBox = new Panel();
                        created = listBox;
                        listBox.load(pack);
                        result = created;
                        break;
                    }
                case 19:
                    {
                        Sprite sprite = new Sprite();
                        created = sprite;
                        sprite.load(pack);
                        result = created;
                        break;
                    }
                case 20:
                    {
                        Font font = new Font();
                        created = font;
                        // The glyph map is built from a kind 21 array, and entry 7 of each frame
                        // is the character code that frame draws.
                        font.glyphMap = (short[]) readObject((short) 21, false, false, pack);
                        font.frames = (FrameTable) readObject((short) 3, true, false, pack);
                        short[] frames = font.frames.data;
                        int glyphCount = font.frames.data.length >> 3;
                        short[] glyphMap = font.glyphMap;
                        // glyphMap[2] holds the number of mapped codes. 0 means the map is not
                        // built yet, and this branch fills it.
                        if (glyphMap[2] == 0) {
                            // Map character codes to frame indices, -1 for characters without a frame
                            int firstCode = frames[7] & 0xff;
                            // The map covers first to last frame code. Frames for codes 65 and 67
                            // give 3 entries, with code 66 set to -1, which lookupGlyph reads as
                            // 255, no glyph.
                            int lastCode = frames[(glyphCount - 1 << 3) + 7] & 0xff;
                            for (int code = firstCode; code <= lastCode; code++) {
                                glyphMap[3 + code - firstCode] = -1;
                            }
                            for (int index = 0; index < glyphCount; index++) {
                                glyphMap[3 + (frames[(index << 3) + 7] & 0xff) - firstCode] = (short) index;
                            }
                            glyphMap[1] = (short) firstCode;
                            glyphMap[2] = (short) (lastCode - firstCode + 1);
                        }
                        result = created;
                        break;
                    }
                case 21:
                    {
                        // Only entry 0, which wrapText uses as the line height, is read. The rest
                        // stays zero for the kind 20 case to fill, so the stored length must cover
                        // 3 + the code range.
                        short[] values = new short[readInt(pack.reader)];
                        short oldFirst = values[0];
                        values[0] = readShort(pack);
                        created = values;
                        result = created;
                        break;
                    }
                case 22:
                    {
                        MidiContentType clip = new MidiContentType();
                        created = clip;
                        Mask sound = clip;
                        sound.data = readByteArray(pack, sound.data);
                        result = created;
                        break;
                    }
                default:
                    result = null;
                    break;
            }
            // Stores the result in the reserved slot, even when it is null for an unknown kind.
            loadedSlots[slot] = result;
            return result;
        }
        if (tag == 1) {
            return null;
        }
        // Tags 2 and up are references. Index tag - 2 is looked up first in each dependency's
        // objects, in order, and then in this page's own slots, and an index past both gives null.
        short reference = (short) (tag - 2);
        int dependencyCount = pack.dependencyCount;
        for (int index = 0; index < dependencyCount; index++) {
            ParseState dependency = pack.dependencies[index];
            if (dependency != null) {
                if (reference < dependency.objectCount) {
                    return dependency.objects[reference];
                }
                reference -= dependency.objectCount;
            }
        }
        if (reference < pack.slotCount) {
            return pack.slots[reference];
        }
        return null;
    }

    /**
     * Reads a page header: a flag byte, a list of shorts to skip, the object count and the slot
     * count, then each top-level object in order. ready is set first. slots and reader are dropped
     * afterwards, so later lookups see only objects.
     */
    public static void load(ArchiveReader stream, ParseState pack) {
        pack.ready = true;
        pack.reader = stream;
        if (readByte(pack.reader) != 0) {}
        int skipCount = readInt(pack.reader);
        for (int index = 0; index < skipCount; index++) {
            readShort(pack);
        }
        int objectCount = readInt(pack.reader);
        pack.objectCount = objectCount;
        pack.objects = new Object[objectCount];
        pack.slotCount = readInt(pack.reader);
        pack.slots = new Object[pack.slotCount];
        pack.nextSlot = 0;
        for (int index = 0; index < objectCount; index++) {
            pack.mode = index;
            pack.objects[index] = readObject((short) 0, true, true, pack);
        }
        // The sequential cursor that getObject(-1) uses starts again at the first object.
        pack.nextObject = 0;
        pack.slots = null;
        pack.reader = null;
    }

    public static short[] readShorts(int count, ParseState pack) {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = readShort(pack);
        }
        return values;
    }

    // Variable-length value: the low bit of each byte says whether another byte follows
    public static short readShort(ParseState pack) {
        // A single byte is sign-extended: 0x06 gives 3 and 0xFE gives -1. The pair 0x03, 0x04
        // gives 1 from the first byte plus (0x04 << 6) = 256, so 257.
        byte first = readByte(pack.reader);
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = readByte(pack.reader);
            value = second << 6 & ~0x7f | value & 0x7f;
            if ((second & 1) != 0) {
                value = readByte(pack.reader) << 13 & ~0x3fff | value & 0x3fff;
            }
        }
        return (short) value;
    }

    public static void readAnimationState(ParseState pack, Animation animationState) {
        animationState.target = (Component) readObject((short) -1, true, false, pack);
        animationState.property = readInt(pack.reader);
        if (animationState.offsetMode == 0) {}
        int flag;
        if (readByte(pack.reader) != 0) {
            flag = 1;
        } else {
            flag = 0;
        }
        int stored = flag;
        int current;
        if (animationState.offsetMode == 0) {
            current = 1;
        } else {
            current = 0;
        }
        // Restarts (started cleared) when the stored byte is nonzero while offsetMode is nonzero,
        // or zero while offsetMode is zero. Otherwise offsetMode and started are kept.
        if (stored != current) {
            animationState.offsetMode = 1;
            animationState.started = 0;
        }
    }

    /**
     * Rebinds the state to a new target and property and clears started and applied.
     */
    public static void setAnimation(Component animation, int sequence, Animation animationState) {
        animationState.target = animation;
        animationState.property = sequence;
        animationState.started = 0;
        animationState.applied = 0;
    }

    // Position is kept in 16.16 fixed point
    public static void setPosition(short x, short y, Animation animationState) {
        // Shifting 100 left by 16 gives 6553600.
        animationState.values[4] = x << 16;
        animationState.values[5] = y << 16;
    }

    // Scratch for ToneMixer: the channel values of two neighbouring keys, at 0 and at 4
    public static int[] keyBuffer = new int[8];

    // Index of the last key at or before the input. An input before the first key falls in the
    // segment that wraps from the last key when there is a period, otherwise in the first one.
    public static int findKey(int input, short[] keyFrames) {
        // With keys at 0, 100 and 200, input 150 returns slot 1. An input of -5 returns slot 2
        // when keyFrames[5] is set and slot 0 otherwise.
        int keys = keyFrames[0];
        int slot = keyFrames[5] != 0 ? keys - 1 : 0;
        for (int index = 0; index < keys && keyFrames[6 + index] <= input; index++) {
            slot = index;
        }
        return slot;
    }

    // Copies the channel values of key slot into frame from offset. The key list follows the
    // key positions, one value per channel. The key after the last is the first one when there
    // is a period, otherwise the last one again.
    public static void readKey(int slot, int[] frame, int offset, short[] keyFrames) {
        int keys = keyFrames[0];
        int count = keyFrames[1];
        if (slot >= keys) {
            slot = keyFrames[5] != 0 ? 0 : keys - 1;
        }
        int base = 6 + keys + slot * count;
        for (int channel = 0; channel < count; channel++) {
            frame[offset + channel] = keyFrames[base + channel];
        }
    }

    // Empties the frame before it is shown: every child and the popup stack are dropped and the
    // frame itself takes the focus.
    public static void clearScreen(Game frame) {
        while (frame.firstChild != null) {
            setParent(null, frame.firstChild);
        }
        frame.topPopup = null;
        setFocus(frame, frame);
    }

    /**
     * Binds a sound to a channel under the lock. The old sound is stopped when it is playing or
     * pending, and then deallocated unless its player is PREFETCHED (300). The new sound gets a
     * realized player and the channel's looping and volume.
     */
    public static void assignSound(Mask sound, Channel channel) {
        acquireLock();
        if (channel.sound != null) {
            if (!isPlaying(channel)) {
                // This nested acquireLock is undone right after pending is read, which keeps the
                // depth balanced.
                acquireLock();
                boolean pending = channel.pending;
                lockCounts[threadSlot(Thread.currentThread())]--;
                if (pending) {
                    stopChannel(channel);
                }
            } else {
                stopChannel(channel);
            }
            // Reassigning the same sound still stops it but keeps its player, and this early
            // return must undo acquireLock too.
            if (channel.sound == sound) {
                lockCounts[threadSlot(Thread.currentThread())]--;
                return;
            }
            if (getPlayerState(channel.sound) != 300) {
                releasePlayer(channel.sound);
            }
        }
        channel.sound = sound;
        if (sound != null) {
            if (sound.player == null) {
                // A sound with no player yet gets one here, so the looping and volume calls below
                // have a player to act on.
                realizePlayer(sound);
            }
            setLooping(channel.looping, channel);
            setVolume(channel.volume, channel);
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    public static boolean isPlaying(Channel channel) {
        acquireLock();
        boolean playing;
        // 400 is the STARTED state of an MMAPI Player.
        if (channel.sound != null && getPlayerState(channel.sound) == 400) {
            playing = true;
        } else {
            playing = false;
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
        return playing;
    }

    // Volume ranges from 0 to 255 and is scaled to the player's 0 to 100
    public static void setVolume(short volume, Channel channel) {
        acquireLock();
        channel.volume = volume;
        if (channel.sound != null) {
            VolumeControl control = (VolumeControl) channel.sound.player.getControl("VolumeControl");
            if (control != null) {
                // Volume 128 becomes 128 * 100 / 255 = 50.
                control.setLevel(volume * 100 / 255);
            }
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    public static void setLooping(boolean looping, Channel channel) {
        acquireLock();
        channel.looping = looping;
        if (channel.sound != null) {
            Player player = channel.sound.player;
            int loopCount;
            // Player.setLoopCount takes -1 to loop forever and 1 to play once.
            if (looping) {
                loopCount = -1;
            } else {
                loopCount = 1;
            }
            player.setLoopCount(loopCount);
        }
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    public int queuedEventDuration;
    public static String resourcePath;
    public static String[][] stringTable;
    public static Dakar context;
    public int swayX;
    public int base;
    public int jumpHeight;
    public int jumpSpeed;
    public int nextSwayDistance;
    public int swayY;
    /**
     * Hold counts per thread slot: index 1 is the game thread and index 0 is any other thread.
     */
    public static int[] lockCounts = new int[2];

    /**
     * Every path, including both early returns, decrements this thread's slot in lockCounts exactly
     * as many times as acquireLock was called; keep the two paired when adding or removing
     * either.
     */
    public static void stopChannel(Channel channel) {
        if (channel.sound == null)
            return;

        acquireLock();
        if (!isPlaying(channel)) {
            acquireLock();
            boolean pending = channel.pending;
            lockCounts[threadSlot(Thread.currentThread())]--;
            if (!pending) {
                lockCounts[threadSlot(Thread.currentThread())]--;
                return;
            }
        }
        acquireLock();
        channel.pending = false;
        Mask mask = channel.sound;
        acquireLock();
        // Closing and re-realizing replaces the player with a fresh one built from the same bytes,
        // so volume and looping are applied again just below.
        closePlayer(mask);
        realizePlayer(mask);
        lockCounts[threadSlot(Thread.currentThread())]--;
        setVolume(channel.volume, channel);
        setLooping(channel.looping, channel);
        lockCounts[threadSlot(Thread.currentThread())]--;
        lockCounts[threadSlot(Thread.currentThread())]--;
    }

    /**
     * Sets starting values. condition and water start at -1.0 until reset, through loadStats,
     * reads the class stats.
     */
    public GameEngine(GameState2 race, int vehicleType) {
        this.race = race;
        this.data = race.tables;
        state = 0;
        this.vehicleType = vehicleType;
        condition = -1024;
        water = -1024;
        steering = 0;
        laneChange = 0;
        lane = 7;
        trackX = 10240;
        distance = 0;
        jumpHeight = 0;
        gear = 0;
        deceleration = -1024;
        speed = 0;
        targetSpeed = 0;
        maxSpeed = 0;
        laneOffset = 0;
        sideVelocity = 0;
        jumpSpeed = 0;
        event = 0;
        // 27 means no queued action; a landing only applies queuedEvent and queuedEventDuration when it
        // differs from 27.
        queuedEvent = 27;
        startDelay = -1;
        base = 0;
        rank = -1;
        previousLapTime = -1;
        lapDelta = 99999;
        nextSwayDistance = 0;
    }

    /**
     * Simulates remaining ms for this vehicle and returns the resulting state. Each loop pass
     * first moves speed towards the target. It then finds the time to each possible event (lane
     * crossing, end of lane change, terrain change, marker, event end, jump midpoint and landing,
     * start line, countdown end, camera stop). It cuts the step at the earliest one, handles every
     * event falling at that instant, and only then moves distance, runs timers, drains water,
     * emits particles and sways.
     */
    public int advance(int remaining, Pool pool) {
        switch (state) {
        case 6: {
            // State 6 is the wait after a player restart was refused. isReady and a remaining
            // restart bring the vehicle back.
            if (isReady()) {
                if (race.restartsLeft > 0)
                    handleInput(5, true, this);
            }
            break;
        }
        case 9:
            // A stopped vehicle in state 9 returns at once without consuming any time.
            if (speed == 0) return state;
            break;
          default:
            break;
        }
        Camera camera = race.camera;
        // One entry per event kind. Entry 0 is event end, 1 lane crossing, 2 marker, 3 countdown
        // end, 4 camera stop, 5 jump midpoint, 6 landing, 7 lane change done, 8 start line, 9
        // target speed reached and 10 terrain change.
        int limits[] = new int[11];

        while (remaining != 0) {
            boolean restart = false;
            int old_speed = speed;
            int accel = updateSpeed(remaining, this);
            int t = remaining;
            // Average speed times ms, with the division done first: speeds 40960 and 51200 over
            // 100 ms give 92160 / 2000 = 46, then 4600.
            int delta = (speed + old_speed) / 2000 * remaining;
            int moved = delta;
            int endDistance = distance + delta;

            /* Time until each event within this step; untouched entries stay at the full step */
            for (int i = 0; i < 11; i++)
                limits[i] = remaining;
            if (laneChange != 0) {
                // laneOffset is the lateral offset within the lane in ±10.0 (10240). v is where it lands
                // at the end of the step.
                int v = sideVelocity * t + laneOffset;
                if ((v < 0 ? -v : v) >= 10240) {
                    // Only when laneOffset and sideVelocity share a sign is the vehicle heading outward, so
                    // only then can it cross into the next lane.
                    if ((int) ((long) laneOffset * sideVelocity >> 10) >= 0) {
                        // Time to cover the rest of the lane half-width: (10240 - |laneOffset|) /
                        // sideVelocity, kept in fixed point until the final >> 10.
                        int lim = (int) (((long) (10240 - (laneOffset < 0 ? -laneOffset : laneOffset)) << 10) / sideVelocity);
                        limits[1] = (lim < 0 ? -lim : lim) >> 10;
                    }
                }
                // The lane change is finished when laneOffset reaches zero or changes sign; the time is
                // |laneOffset / sideVelocity|.
                if (v == 0 || laneOffset == 0 || (int) ((long) laneOffset * v >> 10) < 0) {
                    int lim = (int) (((long) laneOffset << 10) / sideVelocity);
                    limits[7] = (lim < 0 ? -lim : lim) >> 10;
                }
            }
            // Once throttle brings speed within 1.0 of targetSpeed, the step is cut at the moment
            // it would hit that target.
            if (accel != 0 && (targetSpeed - speed < 0 ? -(targetSpeed - speed) : targetSpeed - speed) <= 1024) {
                // The time to close the gap at accel is |targetSpeed - old_speed| * 1000 / accel
                // ms, kept in 10-bit fixed point until the final shift.
                int lim = (int) (((long) ((targetSpeed - old_speed) * 1000) << 10) / accel);
                limits[9] = (lim < 0 ? -lim : lim) >> 10;
            }
            int reach = 0;
            // Terrain changes are watched only on the ground and while no event runs.
            if (eventDuration == 0 && !isAirborne(this)) {
                int toChange = distanceToTerrainChange(distance, lane, true, camera);
                reach = toChange;
                if (delta >= toChange && toChange != 0) {
                    // Solving d = v t + a t² / 2 for t gives t = 2d / (v + sqrt(v² + 2 a d)). The
                    // factor 2000 folds in the 2 and the seconds-to-ms scale, and isqrtShift keeps
                    // the root in fixed point.
                    limits[10] = (int) (((long) (toChange * 2000) << 10)
                            / (old_speed + isqrtShift(10, (int) ((long) old_speed * old_speed >> 10) + (int) ((long) toChange * accel >> 10) * 2))) >> 10;
                } else if (toChange == 0) {
                    t = 0;
                    limits[10] = -1;
                }
            }
            int adjustAbs = eventDuration;
            if (adjustAbs < 0)
                adjustAbs = -adjustAbs;
            // eventTime counts time spent in the current action; the action ends when it
            // reaches |eventDuration|.
            if (eventDuration != 0 && eventTime + remaining >= adjustAbs)
                limits[0] = adjustAbs - (adjustAbs >= eventTime ? eventTime : 0);
            int toTransition = distanceToNextMarker(distance, lane, true, camera);
            if (delta >= toTransition && toTransition != 0) {
                limits[2] = (int) (((long) (toTransition * 2000) << 10)
                        / (old_speed + isqrtShift(10, (int) ((long) old_speed * old_speed >> 10) + (int) ((long) toTransition * accel >> 10) * 2))) >> 10;
            }
            // The countdown ends inside this step, so the step is cut at the remaining startDelay.
            if (startDelay >= 0 && startDelay - t < 0)
                limits[3] = startDelay;
            // For a jump, limits[5] cuts at the midpoint of its duration and limits[6] at the
            // landing. A duration of 1000 with eventTime 400 and t 200 gives a midpoint cut of 500
            // - 400 = 100.
            if (event == 2) {
                if (eventTime * 2 < adjustAbs && (eventTime + t) * 2 >= adjustAbs)
                    limits[5] = ((adjustAbs + 1) / 2) - eventTime;
                if (eventTime + t >= adjustAbs)
                    limits[6] = adjustAbs - (adjustAbs >= eventTime ? eventTime : 0);
            }
            // Crossing 30.0 (30720) in state 1 is the start line. The cut uses the same
            // constant-acceleration formula so that the vehicle is placed exactly on the line.
            if (1 == state && distance <= 30720 && endDistance > 30720) {
                int gap = 30720 - distance;
                limits[8] = (int) (((long) (gap * 2000) << 10)
                        / (old_speed + isqrtShift(10, (int) ((long) gap * accel >> 10) * 2 + (int) ((long) old_speed * old_speed >> 10)))) >> 10;
            }
            if (9 == state && speed != 0) {
                int viewTop = computeViewTop(this, race, race.viewOffset);
                int vehicleLength = this.data.stats[vehicleType * 12 + 5];
                // A switch on the constant 5 matches no case, so vehicleLength stays the raw stats
                // value. The same pattern below keeps the length and half-width unchanged.
                switch (5) {
                case 9:
                    vehicleLength += 128;
                    break;
                case 10:
                case 11:
                    vehicleLength *= 10;
                    break;
                default:
                    break;
                }

                // Addition binds before the shift, so this adds (272 + vehicleLength) << 10; e.g. vehicleLength 40
                // puts the threshold 319488 past the stop position.
                int threshold = viewTop + (264 + vehicleLength + 8 << 10);
                if (endDistance > threshold)
                    limits[4] = t - 1;
            }
            int found = t;
            // The smallest entry decides the cut, and every event whose limit equals that value is
            // handled in the branches below.
            for (int i = 0; i < 11; i++) {
                if (limits[i] < found)
                    found = limits[i];
            }
            if (found < t) {
                t = found;
                // Distance is recomputed for the shorter step, and speed is re-run from old_speed
                // over only t ms so that it matches the cut time.
                int pos = (moved = (speed + old_speed) / 2000 * found) + distance;
                if (accel != 0) {
                    speed = old_speed;
                    updateSpeed(t, this);
                }
                // Reaching the target exactly snaps speed to it. At zero speed the event clears,
                // and eventTime is set so that it lands on 0 after the step.
                if (found == limits[9]) {
                    int elapsed = t;
                    speed = targetSpeed;
                    if (speed == 0) {
                        event = 0;
                        eventTime = 0;
                        eventDuration = 0;
                        // Negative so that the += t below leaves eventTime at zero at the event
                        // boundary.
                        eventTime = -elapsed;
                    }
                }

                /* The current adjustment has run out */
                if (found == limits[0]) {
                    int oldEvent = event;
                    // The event that ended is followed by whatever the terrain under the cut point
                    // starts. If that is the same event, it is cleared instead of restarted.
                    applyTerrainEvent(getTerrainAt(pos, lane, race.camera), 0, this);
                    if (oldEvent == event) {
                        event = 0;
                        eventTime = 0;
                        eventDuration = 0;
                        eventTime = -t;
                    }
                    restart = true;
                }
                // A terrain change at the same instant as a marker is left to the marker branch,
                // so its movement is not counted twice.
                if (found == limits[10] && found != limits[2]) {
                    moved = reach;
                    applyTerrainEvent(getTerrainAt(distance + reach, lane, race.camera), 0, this);
                    restart = true;
                }
                /* Lane change has finished */
                if (found == limits[7]) {
                    laneOffset = 0;
                    // When the player is still steering and the next lane is free, a new change
                    // starts at once instead of settling in the lane.
                    if (steering != 0 && canChangeLane(pos, lane, 1 == steering, true, this)) {
                        startLaneChange(1 == steering, 0, this);
                    } else {
                        int terrainFactor = getScaledField(2, getTerrainAt(pos, lane, race.camera), this.data);
                        boolean movingLeft = laneChange == 1;
                        boolean triggersEvent = terrainFactor > 1 && eventDuration == 0;
                        // A hard wobble needs speed of at least 10.0, two or more chained changes,
                        // and terrain factor times count above 10. Factor 3 with 4 changes gives
                        // 12.
                        boolean severe = speed >= 10240 && laneChangeCount >= 2 && ((terrainFactor * laneChangeCount > 10));

                        laneChange = 0;
                        timeSinceLaneChange = 0;
                        if (triggersEvent) {
                            event = 0;
                            eventTime = 0;
                            eventDuration = 0;
                            if (movingLeft)
                                event = severe ? 25 : 26;
                            else
                                event = severe ? 23 : 24;
                            // Durations hold 27 entries per class, indexed by the new event.
                            eventDuration = this.data.eventDurations[27 * vehicleType + event] * 50;
                        }
                    }
                    // Target speed is recomputed only when no wobble event was started.
                    restart = eventDuration == 0;
                }
                /* Crossed into the neighbouring lane */
                if (found == limits[1]) {
                    Camera cam = race.camera;
                    int oldLane = lane;
                    // laneChange 2 moves to the next lane up, otherwise down.
                    lane = lane + (2 == laneChange ? 1 : -1);
                    // Multiplication binds before the shift, giving ±10240, so laneOffset starts at the
                    // opposite edge of the new lane.
                    laneOffset = (2 == laneChange ? -1 : 1) * 10 << 10;
                    int terrain = getTerrainAt(pos, lane, cam);
                    // The new lane's terrain starts its event only when it differs from the old
                    // lane's terrain and no event is running.
                    if (eventDuration == 0 && getTerrainAt(distance, oldLane, cam) != terrain)
                        applyTerrainEvent(terrain, 0, this);
                    restart = true;
                }

                /* If we reached the moment to change state */
                if (found == limits[2]) {
                    moved = toTransition;
                    // applyAction handles the marker. Its result replaces the state unless it is
                    // -1, for example 5 or 7 when a directional marker stops the vehicle.
                    int next = applyAction(toTransition, getMarkerAt(distance + toTransition, lane, 1, camera));
                    if (-1 != next)
                        state = next;
                }
                /* Landing: apply the queued action or the ground state and throw up dust */
                if (found == limits[6]) {
                    int terrain = getTerrainAt(pos, lane, race.camera);
                    jumpSpeed = 0;
                    jumpHeight = 0;
                    if (27 != queuedEvent) {
                        // A queued event, saved when the jump began, resumes with its remaining
                        // duration after landing.
                        event = queuedEvent;
                        eventDuration = queuedEventDuration;
                        eventTime = 0;
                        queuedEvent = 27;
                        queuedEventDuration = 0;
                    } else {
                        applyTerrainEvent(terrain, 0, this);
                    }
                    // Dust is thrown from the four corners: ±halfWidth across the width, and at the front
                    // and at one length behind.
                    int dustX = trackX + (swayX << 10), dustY = distance, verticalSpeed = jumpSpeed, dustKind = terrain == 3 ? 3 : 0;
                    int vehicleLength = this.data.stats[vehicleType * 12 + 5];
                    switch (5) {
                    case 9:
                        vehicleLength += 128;
                        break;
                    case 10:
                    case 11:
                        vehicleLength *= 10;
                        break;
                    default:
                        break;
                    }
                    int halfWidth = this.data.stats[vehicleType * 12 + 6];
                    switch (6) {
                    case 9:
                        halfWidth += 128;
                        break;
                    case 10:
                    case 11:
                        halfWidth *= 10;
                        break;
                    default:
                        break;
                    }
                    halfWidth <<= 10;
                    // jumpSpeed was cleared above, so verticalSpeed is 0 and the clamp gives a
                    // dust speed of 26.
                    int dustSpeed = clamp((verticalSpeed >> 10) * 103 / 103, 26, 103);
                    // Four particles at the vehicle's corners, with mirrored velocities so they
                    // fan outward, each living 1400 ms.
                    spawnParticle(dustKind, dustX + halfWidth, dustY, -dustSpeed, dustSpeed, 1400, pool);
                    spawnParticle(dustKind, dustX - halfWidth, dustY, dustSpeed, dustSpeed, 1400, pool);
                    spawnParticle(dustKind, dustX + halfWidth, dustY - (vehicleLength << 10), -dustSpeed, -dustSpeed, 1400, pool);
                    spawnParticle(dustKind, dustX - halfWidth, dustY - (vehicleLength << 10), dustSpeed, -dustSpeed, 1400, pool);
                    restart = true;
                }

                if (found == limits[8]) {
                    // Stops exactly on the start line and arms the countdown from getStartDelay.
                    startDelay = getStartDelay();
                    distance = 30720;
                    setGear(0, this);
                    speed = 0;
                }
                if (found == limits[3]) {
                    startDelay = -1;
                    // When the countdown ends, the vehicle restarts through action 5 and shifts to
                    // the start gear.
                    handleInput(5, true, this);
                    setGear(getStartGear(), this);
                }
                if (found == limits[4]) {
                    // The camera-stop cut in state 9 brings the vehicle to a halt.
                    setGear(0, this);
                    speed = 0;
                }
            }
            if (laneChange == 0) {
                if (timeSinceLaneChange >= 0)
                    timeSinceLaneChange += t;
            } else if (limits[1] == remaining && limits[7] == remaining && (found != limits[2] || limits[2] == remaining))
                laneOffset = sideVelocity * t + laneOffset;
            eventTime += t;
            stateTime += t;
            remaining -= t;
            // During the countdown only startDelay runs, and the position stays put.
            if (isCountingDown(this)) {
                startDelay -= t;
            } else {
                updateTrackX(this);
                distance += moved;
                if (jumpSpeed != 0) {
                    int v = (eventTime << 10) / 1000;
                    // A ballistic arc: v is elapsed seconds, giving jumpSpeed·v - 25·v²; e.g. 500
                    // elapsed gives v 512 and jumpSpeed/2 - 6400.
                    jumpHeight = (int) ((long) jumpSpeed * v >> 10) + (int) ((long) v * v >> 10) * -50 / 2;
                }
            }
            // Events that ended or started this step change the conditions, so targetSpeed is
            // recomputed.
            if (restart) {
                updateTargetSpeed(this);
            }

            // State flag 5 switches on water consumption and the failure checks.
            if (testFlag(state, 5, race)) {
                if (moved != 0) {
                    // Consumption holds three entries per class, one per gear 1 to 3; gear
                    // 0 drains nothing.
                    int drainRate = gear == 0 ? 0 : ((data.consumption[vehicleType * 3 + (gear - 1)] * 20 << 10) / 1000);
                    setWater(water - drainRate * t / 1000, this);
                    if (eventDuration == 0 && water <= 0)
                        setState(3, this);
                }
                // A wreck goes to state 10, which drops to gear 0, and state 10 at zero speed
                // becomes state 4.
                if (eventDuration == 0 && condition <= 0)
                    setState(10, this);
            }
            if (10 == state && speed == 0)
                setState(4, this);
            if (steering != 0 && laneChange == 0) {
                // Steering held during a free moment starts the lane change that was refused
                // earlier.
                if (canChangeLane(distance, lane, 1 == steering, true, this))
                    startLaneChange(1 == steering, 0, this);
            }

            /* Particle effects for the ground under the vehicle */
            int groundTerrain = getTerrainAt(distance, lane, race.camera);
            // The ground puff spacing in distance units comes from values column 3 of the terrain
            // under the vehicle.
            int puffInterval = getScaledField(3, groundTerrain, data) << 10;
            int passDistance = moved, passTime = t;

            int vehicleX = trackX + (swayX << 10);
            int vehicleY = distance;
            int airHeight = jumpHeight;
            int laneDir = laneChange;
            boolean wrecked = condition == 0;

            boolean slowed = slowedDown;
            int vehicleLength = this.data.stats[vehicleType * 12 + 5];
            switch (5) {
            case 9:
                vehicleLength += 128;
                break;
            case 10:
            case 11:
                vehicleLength *= 10;
                break;
            default:
                break;
            }
            // Lost speed times elapsed seconds. A loss of 61440 (60.0) over 500 ms gives 61440 *
            // 512 >> 10 = 30720.
            int splashGain = (int) ((long) (maxSpeed - targetSpeed) * ((passTime << 10) / 1000) >> 10);
            int halfWidth = this.data.stats[vehicleType * 12 + 6];
            switch (6) {
            case 9:
                halfWidth += 128;
                break;
            case 10:
            case 11:
                halfWidth *= 10;
                break;
            default:
                break;
            }
            halfWidth <<= 10;
            if (!wrecked) {
                if (puffInterval > 0 && airHeight <= 0) {
                    // Terrains 3, 9 and 11 use particle frame 3, and all others use frame 0.
                    int particleKind = (groundTerrain != 3 && groundTerrain != 9 && groundTerrain != 11) ? 0 : 3;

                    if (slowed) {
                        pool.splash += splashGain;
                    }
                    // Once the lost speed piles up past 5.0, two spray particles fire. A lane
                    // change pushes both sideways against the direction of travel.
                    if (pool.splash > 5120) {
                        pool.splash = 0;
                        int sprayVelX1 = -15, sprayVelX2 = 15;
                        if (1 == laneDir) {
                            sprayVelX1 = sprayVelX2 = 36;
                        } else if (2 == laneDir) {
                            sprayVelX1 = sprayVelX2 = -36;
                        }
                        spawnParticle(particleKind, (vehicleX + halfWidth), (vehicleY - (vehicleLength << 10) / 2), sprayVelX1, -41, 1400, pool);
                        spawnParticle(particleKind, (vehicleX - halfWidth), (vehicleY - (vehicleLength << 10) / 2), sprayVelX2, -41, 1400, pool);
                    } else if (pool.terrain != groundTerrain) {
                        pool.terrain = groundTerrain;
                        pool.leftDelay = puffInterval * randomShort((short) 45, (short) 75) / 100;
                        pool.rightDelay = puffInterval * randomShort((short) 45, (short) 75) / 100;
                    } else {
                        // The puff timers advance by distance moved rather than time, so a stopped
                        // vehicle stops puffing.
                        pool.leftTimer += passDistance;
                        pool.rightTimer += passDistance;
                        if (pool.leftTimer > pool.leftDelay) {
                            pool.leftTimer = 0;
                            if (!slowed) {
                                spawnParticle(particleKind, (vehicleX + halfWidth), (vehicleY - (vehicleLength << 10) / 3), -10, 15, 1400, pool);
                            }
                            pool.leftDelay = puffInterval * randomShort((short) 45, (short) 75) / 100;
                        }
                        if (pool.rightTimer > pool.rightDelay) {
                            pool.rightTimer = 0;
                            if (!slowed) {
                                spawnParticle(particleKind, (vehicleX - halfWidth), (vehicleY - (vehicleLength << 10) / 3), 10, 15, 1400, pool);
                            }
                            pool.rightDelay = puffInterval * randomShort((short) 45, (short) 75) / 100;
                        }
                    }
                }
            } else {
                // A wrecked vehicle emits smoke (frame 4, drawn above the vehicle) every 0.5 to
                // 1.5 s, a third of its length behind the front, jittered by one unit.
                pool.smokeTimer += passTime;
                if (pool.smokeTimer >= pool.smokeDelay) {
                    pool.smokeTimer = 0;
                    pool.smokeDelay = randomShort((short) 500, (short) 1500);
                    int rise = -vehicleLength / 3;
                    int x = vehicleX + (randomShort((short) -1, (short) 1) << 10);
                    int y = vehicleY + (rise + randomShort((short) -1, (short) 1) << 10);
                    spawnParticle(4, x, y, 0, 0, 1400, pool);
                }
            }

            // nextSwayDistance holds the next position at which the sway is jittered again, getScaledField(4)
            // units further on.
            if (nextSwayDistance < vehicleY) {
                // The next sway update is values column 4 units further on. Columns 5 and 6 bound
                // the sway in x and y.
                nextSwayDistance = vehicleY + (getScaledField(4, groundTerrain, data) << 10);
                int swayLimitX = getScaledField(5, groundTerrain, data), swayLimitY = getScaledField(6, groundTerrain, data);
                if (jumpHeight <= 0) {
                    // A positive offset has only a 40 percent chance of growing by one step, so
                    // the sway drifts back toward zero, within the terrain's ±swayLimitX and ±swayLimitY.
                    int nudgeX = ((swayX > 0) ? 40 : 60);
                    int nudgeY = ((swayY > 0) ? 40 : 60);
                    nudgeX = ((randomShort((short) (0), (short) (100)) < nudgeX) ? 1 : -1);
                    nudgeY = ((randomShort((short) (0), (short) (100)) < nudgeY) ? 1 : -1);
                    swayX = clamp(swayX + nudgeX, -swayLimitX, swayLimitX);
                    swayY = clamp(swayY + nudgeY, -swayLimitY, swayLimitY);
                }

            }

            if (slowedDown)
                slowTime += t;
        }
        return state;
    }


    public static int turn;
    public static Object lockObject;
    /**
     * While set, the run loop leaves queued events for its next pass; the loop clears it after
     * each drain.
     */
    public static boolean deferEvents;
    public boolean alerted;
    public int cursor;
    public static String appName;
    public static String[][] textTable;
    public static boolean enabled = true;
    public static boolean started;

    public boolean isReady() {
        return true;
    }

    public int getStartDelay() {
        // Countdown length in ms, armed when the vehicle stops on the start line.
        return 2400;
    }

    public int getStartGear() {
        // Gear engaged when the countdown ends.
        return 2;
    }

    public void loadStats() {
        int damageStat = this.data.stats[0 + 12 * this.vehicleType];
        int damageValue = damageStat;
        int statIndex = 0;
        // A switch on the constant 0 takes no case, so damageValue is column 0 as it stands.
        switch (statIndex) {
            case 9: {
                damageValue = damageStat + 128;
                break;
            }
            case 10:
            case 11: {
                damageValue = damageStat * 10;
                break;
            }
        }
        // condition, water and deceleration become stats columns 0, 2 and 3 in fixed point. Column
        // 0 of 50 gives a condition of 51200.
        this.condition = damageValue << 10;
        this.water = this.data.stats[2 + 12 * this.vehicleType] << 10;
        this.deceleration = this.data.stats[3 + 12 * this.vehicleType] << 10;
    }

    public GameEngine(GameState2 raceState) {
        // A vehicle built this way is of class 0.
        this(raceState, 0);
    }

    /**
     * Creates a player from the sound's bytes and content type, registers the audio manager as its
     * listener and realizes it. Any failure is swallowed, leaving the player as it was or
     * unrealized.
     */
    public static void realizePlayer(Mask mask) {
        acquireLock();
        try {
            mask.player = Manager.createPlayer(new ByteArrayInputStream(mask.data), mask.getContentType());
            mask.player.addPlayerListener(getAudioManager());
            mask.player.realize();
        } catch (Throwable e) {
        }
        --lockCounts[threadSlot(Thread.currentThread())];
    }

    public static int getPlayerState(Mask mask) {
        acquireLock();
        // 0 also means no player, which matches the CLOSED value of an MMAPI Player.
        int state = 0;
        if (mask.player != null) {
            state = mask.player.getState();
        }
        --lockCounts[threadSlot(Thread.currentThread())];
        return state;
    }

    /**
     * player must not be null. The sound leaves the pool, and its player is closed and cleared.
     */
    public static void closePlayer(Mask mask) {
        acquireLock();
        removeSound(mask, getAudioManager());
        mask.player.close();
        mask.player = null;
        --lockCounts[threadSlot(Thread.currentThread())];
    }

    public static void stopPlayer(Mask mask) {
        acquireLock();
        if (mask.player != null) {
            try {
                mask.player.stop();
            } catch (Throwable e) {
            }
        }
        --lockCounts[threadSlot(Thread.currentThread())];
    }

    /**
     * Takes the mask out of the four-slot pool and deallocates its player back to REALIZED. The
     * player itself is kept, so its volume and looping can be applied again.
     */
    public static void releasePlayer(Mask mask) {
        acquireLock();
        removeSound(mask, getAudioManager());
        if (mask.player != null) {
            mask.player.deallocate();
        }
        --lockCounts[threadSlot(Thread.currentThread())];
    }

    /**
     * The counterpart of stopChannels on resume: the music unit's channel, when it still holds a
     * sound, goes through playSound with its current mode again, which prefetches the player into
     * the pool and starts it unless the channel is paused or the manager muted.
     */
    public static void resumeAudio(AudioPlayerListener manager) {
        PlayerUnit player = ((GameWorld) dakarState.frame).player;
        for (int index = 0; index < 1; index++) {
            if (manager.channels[index] == player.channel && player.channel.sound != null) {
                playSound(player.currentSound, false, player);
            }
        }
    }

    public static void setPaused(boolean paused, Game frame) {
        frame.paused = paused;
        if (paused) {
            frame.pause();
        } else {
            frame.resume();
        }
    }

    /**
     * Vibrates for the given time when vibration is available; 0 stops a running vibration, as
     * on every screen change and before quitting.
     */
    public static void vibrate(int duration) {
        SharedState state = getSharedState();
        if (state.ready) {
            Display.getDisplay(dakarState.midlet).vibrate(duration);
            state.vibrateUntil = (int) System.currentTimeMillis() + duration;
        }
    }

    public static void acquireLock() {
        // Re-entrant lock shared by two threads; lockCounts holds each thread's hold count.
        Thread current = Thread.currentThread();
        int slot = threadSlot(current);
        if (lockCounts[slot] <= 0) {
            // other is the slot opposite this thread's own: the game thread (slot 1) waits on slot
            // 0, and any other thread waits on slot 1.
            int other = current == game.thread ? 0 : 1;
            lockCounts[slot] = 1;
            // Each entrant hands the turn to the other thread first. If both enter together, the
            // one that writes turn last is the one that waits.
            turn = other;
            // Wait until the other thread releases its hold or hands the turn back.
            while (lockCounts[other] > 0 && turn != slot) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore, keep waiting
                }
            }
        } else {
            // Re-entry only raises the count. Each acquireLock must be matched by exactly one
            // decrement of lockCounts[threadSlot(...)] by the caller, as the player methods here do.
            ++lockCounts[slot];
        }
    }

    public static int threadSlot(Thread thread) {
        // Slot 1 belongs to the game thread and slot 0 to every other thread.
        return thread == game.thread ? 1 : 0;
    }

    /**
     * Only a top screen of kind 0, the race scene, opens the pause screen, transition 16. paused
     * copies that scene's finished flag.
     */
    public static boolean showPauseMenu(GameWorld w) {
        Unit screen = (Unit) w.topPopup;
        if (screen != null && screen.kind == 0) {
            w.paused = ((TrackScene) screen).finished;
            advanceTo(16, w);
            return true;
        }
        return false;
    }

    public static boolean rectsIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2,
                                  short h2) {
        boolean result = true;
        // Rejects only when one rectangle lies entirely to one side of the other. Touching edges
        // count as intersecting.
        if (x1 < x2 && x1 + w1 < x2 || x1 > x2 + w2 && x1 + w1 > x2 + w2 || y1 < y2 && y1 + h1 < y2
                || y1 > y2 + h2 && y1 + h1 > y2 + h2) {
            result = false;
        }
        return result;
    }

    /**
     * Builds a one-byte store name: index 1 gets a different byte from every other index, and
     * concat puts it into a new ByteString.
     */
    public static ByteString recordName(int index) {
        byte[] name = new byte[2];
        name[0] = 114;
        name[1] = 0;
        switch (index) {
            case 1: {
                name[0] = 111;
                break;
            }
        }
        ByteString result = new ByteString();
        return concat(new ByteString(name).bytes, result);
    }

    /**
     * Intersects pos and size with x, y, w, h in place. An empty intersection sets the size to 0,
     * 0, but pos still moves to the clipped corner.
     */
    public static void clipRect(short x, short y, short w, short h, short[] pos, short[] size) {
        short pos0 = x > pos[0] ? x : pos[0];
        short pos1 = y > pos[1] ? y : pos[1];
        int right = x + w < pos[0] + size[0] ? x + w : pos[0] + size[0];
        int bottom = y + h < pos[1] + size[1] ? y + h : pos[1] + size[1];
        short clippedH = (short) (bottom - pos1);
        short clippedW = (short) (right - pos0);
        pos[0] = pos0;
        pos[1] = pos1;
        if (clippedW <= 0 || clippedH <= 0) {
            clippedW = 0;
            clippedH = 0;
        }
        size[0] = clippedW;
        size[1] = clippedH;
    }

    public static void releaseCacheEntry(int index, GameWorld w) {
        ParseState entry = w.states[index];
        if (entry != null) {
            // Queued pages leave dakarState.entries, ready pages drop their objects; the slot is
            // cleared in both cases.
            if (entry.ready || entry.queued) {
                if (entry.queued) {
                    dakarState.entries.removeElement(entry);
                    entry.queued = false;
                } else {
                    entry.ready = false;
                    entry.objects = null;
                }
            }
            w.states[index] = null;
        }
    }

    public static void saveRecord(int command, GameWorld w) {
        // While w.parkedRecord is 2 (none parked) the command is only parked there.
        // setLoading(false) later writes it and puts 2 back.
        if (2 == w.parkedRecord) {
            w.parkedRecord = command;
            return;
        }
        if (!w.busy) {
            // The store name comes from the command, and mode 1 marks the stream for writing, so
            // closeStream adds the checksum and saves it.
            ByteStream stream = new ByteStream(GameEngine.recordName(command), (byte) 1);
            switch (command) {
                case 0: {
                    GameState2 state = w.saveData;
                    // Rally progress: vehicle, stage, previous rank as two big-endian bytes, the
                    // three rally times as ints, then every record.
                    stream.buffer[0] = (byte) state.rallyVehicle;
                    writeBytes(stream.buffer, 1, stream);
                    stream.buffer[0] = (byte) state.savedStage;
                    writeBytes(stream.buffer, 1, stream);
                    byte[] buffer = stream.buffer;
                    short selection = (short) state.previousRank;
                    stream.buffer[0] = (byte) (selection >> 8 & 255);
                    buffer[1] = (byte) (selection & 255);
                    writeBytes(stream.buffer, 2, stream);
                    writeInt(state.rallyTime, stream);
                    writeInt(state.rallyFastTime, stream);
                    writeInt(state.rallySlowTime, stream);
                    transferRecords(stream, false, state);
                    break;
                }
                case 1: {
                    // Settings: language and the stage info, sound and vibration switches, one
                    // byte each.
                    stream.buffer[0] = w.language;
                    writeBytes(stream.buffer, 1, stream);
                    int flag = w.stageInfoEnabled ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                    flag = w.soundEnabled ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                    flag = w.vibrationEnabled ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                }
            }
            closeStream(stream);
        }
    }

    /**
     * Draws from a 16-entry byte table on page 52. rnd's low 4 bits pick the entry, which is
     * scaled by (hi - lo + 1) / 16. lo 0, hi 3 and entry 10 give 10 * 4 >> 4 = 2.
     */
    public static int randomInRange(int lo, int hi, int rnd, GameWorld w) {
        if (lo == hi) {
            return lo;
        }
        if (w.randomTable == null) {
            w.randomTable = (byte[]) getObject(3, GameEngine.getOrLoadPage(52, true, w));
        }
        return lo + (w.randomTable[rnd - (rnd >> 4 << 4)] * (hi - lo + 1) >> 4);
    }

    /**
     * true attaches the loading sprite from page 54 to the frame. false first writes any record
     * parked by saveRecord, then detaches the sprite and releases page 54.
     */
    public static void setLoading(boolean flush, GameWorld w) {
        if (!flush) {
            if (2 != w.parkedRecord) {
                GameEngine.saveRecord(w.parkedRecord, w);
                w.parkedRecord = 2;
            }
        }
        Sprite sprite = (Sprite) getObject(0, GameEngine.getOrLoadPage(54, false, w));
        if (flush) {
            setParent(w, sprite);
        } else {
            setParent(null, sprite);
            releaseCacheEntry(54, w);
        }
    }

    /**
     * load true only queues the page in dakarState.entries. load false reads it at once from the
     * archive. A queued or ready page is left as it is.
     */
    public static ParseState requestPage(ParseState state, boolean load, GameWorld w) {
        if (!state.queued && !state.ready) {
            // Loading registers the page in dakarState.entries and marks it done. releaseCacheEntry
            // removes it from there again.
            if (load) {
                dakarState.entries.addElement(state);
                state.queued = true;
            } else {
                int i = 0;
                while (i < state.dependencyCount) {
                    ++i;
                }
                ColorTable table = state.pack;
                // The reader is created on first use and shared through the table. The page's data
                // begins at pageOffsets[pageIndex].
                if (table.reader == null) {
                    table.reader = new ArchiveReader(table.source);
                }
                int offset = table.pageOffsets[state.pageIndex];
                ArchiveReader reader = table.reader;
                seekTo(offset, reader);
                load(reader, state);
            }
        }
        // Every request rewinds the sequential cursor, so getObject(-1) starts again from the
        // first object.
        state.nextObject = 0;
        return state;
    }

    /**
     * Builds the entry on first use with at most one dependency page and reads it at once, since
     * requestPage is called with load false.
     */
    public static ParseState getPage(int index, int page, GameWorld w) {
        ParseState entry = w.states[index];
        if (entry == null) {
            entry = GameEngine.newPage(index, w.pack);
            if (page != -1) {
                entry.dependencyCount = 1;
                entry.dependencies = new ParseState[entry.dependencyCount];
                ParseState child = getPage(page, -1, w);
                entry.dependencies[0] = child;
            }
        }
        w.states[index] = GameEngine.requestPage(entry, false, w);
        return w.states[index];
    }

    /**
     * Changes screen. It stops vibration, turns transition 23 into a back step, builds the screen
     * for the transition with its resource page, pushes the transition and starts a mode 2
     * transition. Transitions 0 and 5 clear the stack first, and unknown ones do nothing.
     */
    public static void advanceTo(int transition, GameWorld w) {
        vibrate(0);
        // Going back from stack [0, 4, 6] reads 4, drops two entries and pushes 4 again, leaving
        // [0, 4]. An entry of 9 directly below the top is skipped.
        if (transition == 23) {
            if (9 == w.stack[w.stackTop - 1]) {
                --w.stackTop;
            }
            transition = w.stack[w.stackTop - 1];
            w.stackTop -= 2;
        }
        Unit screen;
        switch (transition) {
            case 0: {
                w.stackTop = -1;
                screen = new TrackScene(w, transition, 28);
                break;
            }
            case 2: {
                screen = new StartupScreen(w, transition, 45);
                break;
            }
            case 3: {
                screen = new StartupScreen(w, transition, 44);
                break;
            }
            case 4: {
                screen = new GameScreen(w, transition, 47);
                break;
            }
            case 5: {
                w.stackTop = -1;
                screen = new ScheduledTask(w, transition, 29);
                break;
            }
            case 6:
            case 7:
            case 9:
            case 10:
            case 11: {
                screen = new ScheduledTask(w, transition, 31);
                break;
            }
            case 8: {
                screen = new ScheduledTask(w, transition, 30);
                break;
            }
            case 12: {
                screen = new ScheduledTask(w, transition, 32);
                break;
            }
            case 13: {
                screen = new ScheduledTask(w, transition, 33);
                break;
            }
            case 14: {
                screen = new GameScreen(w, transition, 34);
                break;
            }
            case 16: {
                screen = new ScheduledTask(w, transition, 36);
                break;
            }
            case 17: {
                screen = new ScheduledTask(w, transition, 37);
                break;
            }
            case 18: {
                screen = new ScheduledTask(w, transition, 38);
                break;
            }
            case 19: {
                screen = new ScheduledTask(w, transition, 39);
                break;
            }
            case 20: {
                screen = new GameScreen(w, transition, 40);
                break;
            }
            case 21: {
                screen = new GameScreen(w, transition, 41);
                break;
            }
            case 22: {
                screen = new GameScreen(w, transition, 35);
                break;
            }
            default: {
                return;
            }
        }
        // The leaving screen stops ticking at once (its timer would advance again while the new
        // page loads); it is finished when the new screen replaces it.
        unschedule(w.topPopup, w.scheduler);
        ++w.stackTop;
        w.stack[w.stackTop] = transition;
        GameEngine.setParent(w, screen);
        startTransition((byte) 2, screen, -2);
    }

    /**
     * -1 shows the page's placeholder text, object 3. Otherwise the value is multiplied by 60 and
     * split into hours, minutes and seconds of 1000 each, every field two digits with the
     * separator from object 0. 1500 becomes 90000 and shows as 00, 01, 30.
     */
    public static ByteString formatDuration(int seconds, GameWorld w) {
        ParseState page = getOrLoadPage(51, true, w);
        ByteString separator = (ByteString) getObject(0, page);
        ByteString result = new ByteString();
        if (-1 != seconds) {
            seconds *= 60;
            int hours = 0;
            int minutes = 0;
            int secs = 0;
            while (seconds != 0) {
                if (seconds >= 3600000) {
                    ++hours;
                    seconds -= 3600000;
                    continue;
                }
                if (seconds >= 60000) {
                    ++minutes;
                    seconds -= 60000;
                    continue;
                }
                if (seconds >= 1000) {
                    ++secs;
                    seconds -= 1000;
                    continue;
                }
                // Less than 1000 remaining is dropped, so partial seconds never show.
                seconds = 0;
            }
            if (hours < 10) {
                append(new ByteString(0).bytes, result);
            }
            append(new ByteString(hours).bytes, result);
            append(separator.bytes, result);
            if (minutes < 10) {
                append(new ByteString(0).bytes, result);
            }
            append(new ByteString(minutes).bytes, result);
            append(separator.bytes, result);
            if (secs < 10) {
                append(new ByteString(0).bytes, result);
            }
            append(new ByteString(secs).bytes, result);
        } else {
            append(((ByteString) getObject(3, page)).bytes, result);
        }
        return result;
    }

    /**
     * Stage 0 uses page 22, stages 1 to 3 use page 24, and every other stage uses page 23.
     */
    public static int themePage(GameWorld w) {
        int code;
        int mode = w.saveData.stage;
        if (mode >= 0 && mode <= 0) {
            code = 22;
        } else if (mode >= 1 && mode <= 3) {
            code = 24;
        } else {
            code = 23;
        }
        return code;
    }

    public static ParseState getOrLoadPage(int index, boolean load, GameWorld w) {
        ParseState page = w.states[index];
        if (page == null) {
            if (47 == index) {
                // Each page kind is built with a fixed list of dependency pages. getOrLoadPage
                // fetches them first, so references from this page resolve through them.
                page = loadPageChain(index, 3, 46, 53, 52, -1, -1, w);
            } else if (index >= 29 && index <= 41) {
                page = loadPageChain(index, 5, 46, 53, 52, 49, 48, w);
            } else if (28 == index) {
                page = loadPageChain(28, 4, 53, 52, 50, 48, -1, w);
            } else if (26 == index) {
                page = loadPageChain(26, 3, 12, GameEngine.themePage(w), 25, -1, -1, w);
            } else if (48 != index && 49 != index && 50 != index) {
                if (51 == index) {
                    page = loadPageChain(index, 1, 48, -1, -1, -1, -1, w);
                } else if (45 != index && 46 != index) {
                    page = GameEngine.newPage(index, w.pack);
                } else {
                    page = loadPageChain(index, 1, 42, -1, -1, -1, -1, w);
                }
            } else {
                // Pages 48, 49 and 50 have a stage-specific variant
                int variant = -1;
                // The variant follows w.language: languages 4, 5 and 8 get their own pages,
                // language 7 keeps the base page number, and every other language uses the first
                // variant.
                if (48 == index) {
                    variant = 57;
                    switch (w.language) {
                        case 4: {
                            variant = 58;
                            break;
                        }
                        case 5: {
                            variant = 59;
                            break;
                        }
                        case 7: {
                            variant = 48;
                            break;
                        }
                        case 8: {
                            variant = 60;
                            break;
                        }
                    }
                } else if (49 == index) {
                    variant = 61;
                    switch (w.language) {
                        case 4: {
                            variant = 62;
                            break;
                        }
                        case 5: {
                            variant = 63;
                            break;
                        }
                        case 7: {
                            variant = 49;
                            break;
                        }
                        case 8: {
                            variant = 64;
                            break;
                        }
                    }
                } else if (50 == index) {
                    variant = 65;
                    switch (w.language) {
                        case 4: {
                            variant = 66;
                            break;
                        }
                        case 5: {
                            variant = 67;
                            break;
                        }
                        case 7: {
                            variant = 50;
                            break;
                        }
                        case 8: {
                            variant = 68;
                            break;
                        }
                    }
                }
                page = loadPageChain(variant, 0, -1, -1, -1, -1, -1, w);
            }
        }
        // Every fetch goes through requestPage, even on a cache hit, and that always resets
        // length to 0.
        w.states[index] = GameEngine.requestPage(page, load, w);
        return w.states[index];
    }

    public static ParseState loadPageChain(int index, int childCount, int childPage0, int childPage1, int childPage2, int childPage3, int childPage4, GameWorld w) {
        ParseState page = newPage(index, w.pack);
        if (childCount > 0) {
            page.dependencyCount = childCount;
            page.dependencies = new ParseState[page.dependencyCount];
        }
        // Children fill in order and stop at the first -1. A non-negative child page needs childCount above
        // its position, or children is null or too short.
        if (childPage0 != -1) {
            page.dependencies[0] = GameEngine.getOrLoadPage(childPage0, true, w);
            if (childPage1 != -1) {
                page.dependencies[1] = GameEngine.getOrLoadPage(childPage1, true, w);
                if (childPage2 != -1) {
                    page.dependencies[2] = GameEngine.getOrLoadPage(childPage2, true, w);
                    if (childPage3 != -1) {
                        page.dependencies[3] = GameEngine.getOrLoadPage(childPage3, true, w);
                        if (childPage4 != -1) {
                            page.dependencies[4] = GameEngine.getOrLoadPage(childPage4, true, w);
                        }
                    }
                }
            }
        }
        return page;
    }

    public static int[] newIntArray(int size) {
        int[] values = new int[size];
        int i = 0;
        while (i < size) {
            values[i] = 0;
            ++i;
        }
        return values;
    }

    public static int isqrtShift(int bits, int value) {
        // Square root of value scaled by 2^bits, so a fixed-point square gives a fixed-point root:
        // (4096 << 10) = 4194304, whose root is 2048, which is 2.0.
        return (int) Math.sqrt((long) value << bits);
    }

    public static short scaleDelta(byte mode, short a, short b) {
        // Mode 0 gives 0, mode 1 half of a - b, and any other mode the full difference.
        short result = 0;
        if (mode != 0) {
            result = (short) (a - b);
            if (mode == 1) {
                result = (short) (result >> 1);
            }
        }
        return result;
    }

    /**
     * Draws bytes from offset. A negative count runs to the terminator. Bytes 10 and 13 and
     * unmapped bytes are skipped. The first glyph is pulled left by its bearing, and each pen step
     * adds the advance (entry 6) plus the bearing (entry 4).
     */
    public static void drawText(SpriteRenderer renderer, ByteString text, short x, short y, int offset, int count, Font font) {
        short[] map = font.glyphMap;
        FrameTable frames = font.frames;
        short penX = x;
        int remaining = count;
        if (count != 0) {
            if (count < 0) {
                remaining = length(text.bytes) - offset;
            }
            int pos = offset;
            boolean first = true;
            while (remaining-- > 0) {
                byte ch = text.bytes[pos++];
                if (ch != 10 && ch != 13) {
                    int glyph = lookupGlyph(ch, map);
                    if (glyph != 255) {
                        short drawX = penX;
                        short[] metrics = frames.data;
                        int base = glyph << 3;
                        // The first glyph is shifted left by its bearing
                        if (first) {
                            drawX = (short) (penX - metrics[base + 4]);
                        }
                        drawFrame(glyph, renderer, drawX, y, frames);
                        penX = (short) (drawX + metrics[base + 6] + metrics[base + 4]);
                        first = false;
                    }
                }
            }
        }
    }

    public static int measureChar(byte ch, boolean first, boolean last, boolean trimLast, Font font) {
        return glyphAdvance(font.frames, ch, first, last, trimLast, font.glyphMap);
    }

    /**
     * Returns the width with leading and trailing blanks, -1 bytes and unmapped bytes left out.
     * With emphasis set, the last glyph uses its trimmed advance. A negative length measures to
     * the terminator.
     */
    public static int measureText(ByteString text, int offset, int length, boolean emphasis, Font font) {
        short[] map = font.glyphMap;
        FrameTable frames = font.frames;
        int width = 0;
        if (length < 0) {
            length = length(text.bytes) - offset;
        }
        if (length > 0) {
            boolean firstOnLine = true;
            // Skip trailing whitespace/control bytes.
            while (true) {
                byte b = text.bytes[offset + length - 1];
                boolean skip = b == -1 || b == 32 || b == 10
                        || lookupGlyph(b, map) == 255;
                // A string made only of skipped bytes shrinks to length 0, and the width stays 0.
                if (!skip || --length <= 0) {
                    break;
                }
            }
            // Skip leading whitespace/control bytes.
            while (true) {
                byte b = text.bytes[offset];
                boolean skip = b == -1 || b == 32 || b == 10
                        || lookupGlyph(b, map) == 255;
                if (skip) {
                    ++offset;
                }
                if (!skip || --length <= 0) {
                    break;
                }
            }
            while (length-- > 0) {
                boolean lastOnLine = length <= 0;
                byte b = text.bytes[offset++];
                width += glyphAdvance(frames, b, firstOnLine, lastOnLine, emphasis, map);
                firstOnLine = false;
            }
        }
        return width;
    }

    public static short randomShort(short lo, short hi) {
        if (hi == lo) return lo;
        // Linear congruential generator step
        SceneState holder = dakarState;
        int seed = dakarState.seed * 214013 + 2531011;
        holder.seed = seed;
        // Bits 16 to 30 of the seed give 0 to 32767, taken modulo the inclusive range, so
        // randomShort(45, 75) returns one of 31 values.
        return (short) (lo + (seed >> 16 & 0x7fff) % (hi - lo + 1));
    }

    public static ParseState newPage(int index, ColorTable table) {
        // An index past the pack's page count gives null.
        if (index >= table.pageCount) {
            return null;
        }
        ParseState entry = new ParseState();
        entry.pack = table;
        entry.pageIndex = (short) index;
        return entry;
    }

    public static void seekTo(int index, ArchiveReader reader) {
        int chunkOffset;
        int chunkIndex;
        // Resource data is split into numbered chunks of chunkSize bytes. With chunkSize 1000,
        // index 2500 lands at byte 500 of chunk 2; an index past fileSize clamps to the end of the
        // last chunk.
        int fileSize = reader.fileSize;
        int chunkSize = reader.chunkSize;
        if (index >= fileSize) {
            chunkIndex = (fileSize - 1) / chunkSize;
            chunkOffset = fileSize - chunkIndex * chunkSize;
        } else {
            chunkIndex = index / chunkSize;
            chunkOffset = index % chunkSize;
        }
        // A forward seek within the open chunk only skips ahead. Any other seek reopens the chunk
        // and skips from its start.
        if (!(chunkIndex == reader.chunkIndex && chunkOffset >= reader.chunkPosition)) {
            reader.chunkIndex = chunkIndex;
            GameEngine.closeStream(reader);
            GameEngine.openResource(reader.chunkIndex, reader);
        } else {
            chunkOffset -= reader.chunkPosition;
        }
        int skipped = 0;
        int justSkipped = -1;
        try {
            // skip may return fewer bytes than asked, so it is repeated until it reaches the
            // offset or returns 0.
            while (skipped < chunkOffset && justSkipped != 0) {
                justSkipped = (int) reader.inputStream.skip(chunkOffset - skipped);
                skipped += justSkipped;
            }
        } catch (IOException e) {
            reader.ioError = 1;
            e.printStackTrace();
        }
        reader.chunkPosition += skipped;
    }

    public static byte readByte(ArchiveReader reader) {
        // chunkLength is the length of the current chunk; reaching it moves on to the next chunk.
        if (reader.chunkPosition >= reader.chunkLength) {
            GameEngine.closeStream(reader);
            ++reader.chunkIndex;
            GameEngine.openResource(reader.chunkIndex, reader);
        }
        byte[] buffer = reader.readBuffer;
        try {
            // Retry until one byte is read; stop at end of stream.
            int n;
            do {
                n = reader.inputStream.read(buffer, 0, 1);
                if (n >= 1) break;
            } while (n >= 0);
            if (n < 1) {
                throw new IOException();
            }
        } catch (IOException e) {
        }
        ++reader.chunkPosition;
        return buffer[0];
    }

    public static void closeStream(ArchiveReader reader) {
        try {
            reader.inputStream.close();
        } catch (IOException e) {
            reader.ioError = 1;
            e.printStackTrace();
        }
        reader.inputStream = null;
    }

    public static int readInt(ArchiveReader reader) {
        byte[] buffer = reader.readBuffer;
        GameEngine.readBytes(buffer, 0, 4, reader);
        // Four bytes, big-endian.
        return (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8 | buffer[3] & 255;
    }

    /**
     * Opens chunk chunkIndex as a class resource named basePath followed by the index as
     * ByteString(int) renders it. Every chunk holds chunkSize bytes except the last: fileSize 2500
     * with chunkSize 1000 gives chunks of 1000, 1000 and 500.
     */
    public static void openResource(int chunkIndex, ArchiveReader reader) {
        int entrySize = reader.chunkSize;
        if (entrySize > 0) {
            int fullChunks = reader.fileSize / entrySize;
            reader.chunkLength = ((chunkIndex < fullChunks) ? entrySize : (reader.fileSize - fullChunks * entrySize));
        }
        reader.chunkPosition = 0;
        ByteString path = reader.basePath;
        String name = toJavaString(concat(new ByteString(chunkIndex).bytes, path));
        InputStream resourceAsStream = System.out.getClass().getResourceAsStream(name);
        if (resourceAsStream == null) {
            reader.inputStream = null;
            // ioError 1 marks a missing resource or an I/O error, and 0 marks an open stream.
            reader.ioError = 1;
        } else {
            reader.inputStream = resourceAsStream;
            reader.ioError = 0;
        }
    }

    public static int readBytes(byte[] dst, int off, int len, ArchiveReader reader) {
        int remaining = len;
        int end = off + len;
        // A read may span chunk boundaries. end - remaining is the next write position in dst, and
        // the method always reports len.
        do {
            int available = reader.chunkLength - reader.chunkPosition;
            if (available <= 0) {
                closeStream(reader);
                reader.chunkIndex += 1;
                openResource(reader.chunkIndex, reader);
                available = reader.chunkLength;
            }
            int chunk = available;
            if (remaining < available) {
                chunk = remaining;
            }
            try {
                int done = 0;
                do {
                    done += reader.inputStream.read(dst, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                } while (done >= 0);
                if (done != chunk) {
                    throw new IOException();
                }
            } catch (IOException ex) {
            }
            reader.chunkPosition += chunk;
            remaining -= chunk;
        } while (remaining > 0);
        return len;
    }

    public static int lookupGlyph(byte ch, short[] map) {
        // map[1] is the first code and map[2] the count, both read as unsigned bytes. Entries are
        // masked too, so a stored -1 comes back as 255, the no-glyph value.
        short index = (short) ((ch & 255) - (map[1] & 255));
        if (index >= 0 && index < (map[2] & 255)) {
            return map[3 + index] & 255;
        }
        return 255;
    }

    public static int glyphAdvance(FrameTable font, byte ch, boolean first, boolean last, boolean trimLast, short[] map) {
        int width = 0;
        short[] metrics = font.data;
        int glyph = lookupGlyph(ch, map);
        if (ch != -1 && ch != 10 && glyph != 255) {
            // Each glyph has 8 metric shorts. [6] is the normal advance, [2] is used for the last
            // glyph when trimLast is set, and [4] is added except for the first glyph.
            int base = glyph << 3;
            if (last && trimLast) {
                width = metrics[base + 2];
            } else {
                width = metrics[base + 6];
            }
            if (!first) {
                width += metrics[base + 4];
            }
        }
        return width;
    }

    /**
     * Writes a length field of palette.length - 4 and a four-byte tag into imageData from index
     * 33, copies the palette from index 41 and builds the Image from the whole array. imageData
     * must have room for 41 + palette.length bytes.
     */
    public static void loadImageFromBytes(byte[] imageData, byte[] palette, ImageEncoder encoder) {
        int paletteLength = palette.length - 4;
        imageData[33] = 0;
        imageData[34] = 0;
        imageData[35] = (byte)(paletteLength >>> 8);
        imageData[36] = (byte)(paletteLength & 255);
        writeChars("\u504c\u5445", imageData, 37);
        System.arraycopy(palette, 0, imageData, 41, palette.length);
        Image fullImage = Image.createImage(imageData, 0, imageData.length);
        encoder.width = (short)fullImage.getWidth();
        encoder.height = (short)fullImage.getHeight();
        encoder.icon = fullImage;
    }


    public static Object resource;
    public static String message;
    public static boolean loaded;
    public int target;
    public static String caption;
    public int phase;
    public static Dakar app;
    public int rate;
    /**
     * Shared runtime state: the root frame, the random seed, the audio manager, the shared state,
     * the queue of pages to load and the MIDlet.
     */
    public static SceneState dakarState;
    public int gapFrame;
    public static int step;
    public Peer peer;

    //================================================================
    // Static utility methods
    //================================================================

    public static int copyBytes(ParseState ps, int len, byte[] dst, int off, ImageEncoder dec) {
        // Reads len bytes straight from the pack's reader into dst at off and returns the offset
        // just after them.
        readBytes(dst, off, len, ps.reader);
        return off + len;
    }

    public static void drawFrame(int idx, SpriteRenderer renderer, short x, short y, FrameTable frames) {
        // Frame entries 0 to 3 are the source x, y, width and height, and entries 4 and 5 the draw
        // offset from x, y.
        int frameBase = idx << 3;
        short[] data = frames.data;
        drawRegion(frames.image, (short)(x + data[frameBase + 4]), 
                         (short)(y + data[frameBase + 5]), 
                         data[frameBase + 0], data[frameBase + 1], data[frameBase + 2], data[frameBase + 3], renderer);
    }

    public static short getFrameWidth(int idx, FrameTable frames) {
        return frames.data[(idx << 3) + 3];
    }

    public static short getFrameHeight(int idx, FrameTable frames) {
        return frames.data[(idx << 3) + 2];
    }

    public static byte[] readByteArray(ParseState ps, byte[] dst) {
        // Reads a big-endian 4-byte length and then that many bytes into a new array.
        int len = readInt(ps.reader);
        byte[] result = new byte[len];
        readBytes(result, 0, len, ps.reader);
        return result;
    }

    public static void selectFrame(int idx, Effect effect) {
        FrameTable frames = effect.model;
        if (frames != null) {
            // The index wraps over the frame count, so 4 with 3 frames selects frame 1. The effect
            // is resized to entries 6 and 7 of that frame.
            int i = idx % (frames.data.length >> 3);
            effect.index = i;
            setSize(frames.data[(i << 3) + 6], 
                          frames.data[(i << 3) + 7], effect);
        }
    }

    public static void readMixer(ParseState ps, ToneMixer mixer) {
        // Reads the shared animation header first, then the mixer's key table as a kind 6 short
        // array.
        readAnimationState(ps, mixer);
        mixer.keyFrames = (short[])readObject((short)6, false, false, ps);
    }

    //================================================================
    // Short table lookups
    //================================================================

    /**
     * Binary search for id among the sorted keys stored from index 6;
     * table[0] holds the number of keys.
     */
    public static int searchShortTable(int id, short[] table) {
        int idx = table[0] >> 1;           // Start at middle
        int count = table[0] - 1;
        int end = 0;

        while (count != end) {
            if (table[6 + idx] < id) {     // table[6] = data start
                end = idx;
                int span = count - idx >> 1;
                idx += span > 0 ? span : 1;
            } else {
                if (table[6 + idx] <= id) {
                    return idx;
                }
                count = idx - 1;
                idx = count - ((count - end) >> 1);
            }
        }

        // Below the first key: retry with the key held in table[5], if any
        return (end != 0 || table[6] <= id)
            ? end
            : (table[5] != 0 ? searchShortTable(table[5], table) : -1);
    }

    /**
     * Reads one row of values (1, 2 or 4 bytes each) into rowData.
     * An out-of-range row wraps around when table[5] is set, else it is clamped.
     */
    public static void decodeRow(int row, int[] rowData, int offset, short[] table) {
        int totalRows = table[0];
        int bytesPerValue = table[2];
        int height = table[1];
        int dataPos = 6 + totalRows;       // Start of data section

        int idx = row;
        int count = table[0];
        if (row < 0) {
            idx = table[5] != 0 ? count - 1 : 0;
        } else if (row >= count) {
            idx = table[5] != 0 ? 0 : count - 1;
        }

        int byteOffset = idx * bytesPerValue * height;
        if (bytesPerValue > 1) {
            // Two- and four-byte values are read as whole shorts, so the byte offset is halved and
            // moved past the key list.
            byteOffset = (byteOffset >> 1) + dataPos;
        }

        for (int i = 0; i < height; i++) {
            int val;
            if (bytesPerValue == 4) {
                val = table[byteOffset++] << 16 | table[byteOffset] & '\uffff';
            } else {
                if (bytesPerValue == 2) {
                    val = table[byteOffset];
                } else {
                    // One-byte values share a short, high byte first: an even byte offset takes
                    // bits 8 to 15 and an odd one bits 0 to 7, each sign-extended.
                    val = (byte)(table[dataPos + (byteOffset >> 1)] >> ((~byteOffset & 1) << 3));
                }
            }
            byteOffset++;
            rowData[i + offset] = val;
        }
    }

    //================================================================
    // ItemList management
    //================================================================

    public static Element getElement(int idx, Panel panel) {
        return panel.items[idx];
    }

    /**
     * Aligns the viewport. Content that fits and is centred gets a negative scroll that centres
     * it, and anything else scrolls to the first item. A height of 100 with items from 0 to 59
     * gives -(100 - 59) / 2 = -20.
     */
    public static void layoutRow(Panel panel) {
        if (panel.count > 0) {
            Element first = panel.items[0];
            Element last = panel.items[panel.count - 1];
            Container bounds = panel.viewport;
            
            boolean overflows = panel.vertical
                ? (short)(last.top + last.height - 1) - first.top > bounds.height
                : (short)(last.left + last.width - 1) - first.left > bounds.width;

            short vx = bounds.scrollX;
            short vy = bounds.scrollY;
            
            if (panel.centered && !overflows) {
                if (panel.vertical) {
                    vy = (short)(-(bounds.height + (first.top - (short)(last.top + last.height - 1))) / 2);
                } else {
                    vx = (short)(-(bounds.width + (first.left - (short)(last.left + last.width - 1))) / 2);
                }
            } else {
                if (panel.vertical) {
                    vy = first.top;
                } else {
                    vx = first.left;
                }
            }
            setScroll(vx, vy, bounds);
        }

        // The navigation arrows show only when the first or last item needs scrolling to be fully
        // visible.
        if (panel.nextItem != null) {
            short[] margins = new short[2];
            computeScrollDelta(margins, panel.items[0], false, panel.viewport);
            boolean firstLeft = margins[0] == 0;
            boolean firstTop = margins[1] == 0;
            
            computeScrollDelta(margins, panel.items[panel.count - 1], false, panel.viewport);
            boolean lastRight = margins[0] == 0;
            boolean lastBottom = margins[1] == 0;

            boolean needNav = !(firstLeft && firstTop && lastRight && lastBottom);
            
            setVisible(needNav, panel.nextItem);
            setVisible(needNav, panel.prevItem);
        }

        panel.refresh();
    }

    /**
     * Changes the pressed flag and dispatches -125 with 1 or 0, only on a real change.
     */
    public static void setPressed(boolean flag, LoadableNode node) {
        if (flag != node.pressed) {
            node.pressed = flag;
            dispatchEvent(node, -125, flag ? 1 : 0, node);
        }
    }

    public static void setEnabled(boolean flag, LoadableNode node) {
        if (flag != node.enabled) {
            node.enabled = flag;
            dispatchEvent(node, -126, flag ? 1 : 0, node);
            
            // Disabling a node that holds focus, itself or through a descendant, moves focus to
            // the node itself.
            if (!node.enabled) {
                Element child = dakarState.frame.focused;
                boolean found = false;
                
                while (child != null) {
                    if (child == node) {
                        found = true;
                        break;
                    }
                    child = child.parent;
                }
                
                if (found) {
                    setFocus(node, dakarState.frame);
                }
            }
        }
    }

    public static void setSelected(boolean flag, LoadableNode node) {
        // Changes the selected flag and dispatches -127, only on a real change.
        if (flag != node.selected) {
            node.selected = flag;
            dispatchEvent(node, -127, flag ? 1 : 0, node);
        }
    }

    public static LoadableNode getItem(int idx, ItemList list) {
        return (LoadableNode)getElement(idx, list);
    }

    /**
     * Deselects the old item, scrolls the new one into view and selects it. newIdx must be a valid
     * item index. Without wrapping, the arrows are enabled only where another item exists, and
     * flag also gives the item focus.
     */
    public static void selectIndex(int newIdx, boolean flag, ItemList list) {
        int oldIdx = list.selected;
        if (oldIdx == newIdx) return;

        list.selected = newIdx;

        if (oldIdx >= 0) {
            setSelected(false, (LoadableNode)list.items[oldIdx]);
        }

        LoadableNode item = (LoadableNode)list.items[newIdx];
        scrollIntoView(item, false, list.viewport);
        setSelected(true, item);

        if (list.nextItem != null && !list.wrapping) {
            setEnabled(newIdx < list.count - 1, list.nextItem);
            setEnabled(newIdx > 0, list.prevItem);
        }

        if (flag) {
            setFocus(item, dakarState.frame);
        }
    }

    //================================================================
    // Element and text helpers
    //================================================================

    public static void applyColor(short[] coords, ColoredElement element) {
        short red = coords[0];
        short green = coords[1];
        short blue = coords[2];

        // Invalidates only when a component actually changes.
        if (red != element.red || green != element.green || blue != element.blue) {
            element.red = red;
            element.green = green;
            element.blue = blue;
            invalidate(element);
        }
    }

    public static void readColored(ParseState ps, ColoredElement element) {
        readNode(ps, element);
        // The fill flag is a full int, and the three colour components follow as variable-length
        // shorts.
        element.filled = readInt(ps.reader) != 0;
        element.red = readShort(ps);
        element.green = readShort(ps);
        element.blue = readShort(ps);
    }

    /**
     * A new font changes glyph widths, so the text is wrapped, or for single-line labels measured,
     * again.
     */
    public static void setFont(Font font, Layer layer) {
        if (layer.font != font) {
            layer.font = font;
            wrapText(layer);
            if (!layer.wrapped) {
                measureSingleLine(layer);
            }
            invalidate(layer);
        }
    }

    public static void readText(ParseState ps, Layer layer) {
        readNode(ps, layer);
        layer.text = null;
        layer.text = (ByteString)readObject((short)15, false, false, ps);
        layer.font = (Font)readObject((short)20, false, false, ps);
        layer.spacing = readInt(ps.reader);
        // One short in the stream is read and discarded to keep the reader aligned.
        readShort(ps);
        layer.wrapped = readInt(ps.reader) != 0;
        wrapText(layer);
        if (!layer.wrapped) {
            measureSingleLine(layer);
        }
    }

    /**
     * Text wrapping with word breaking.
     * Spaces (32) and carriage returns (13) are break points.
     */
    public static void wrapText(Layer layer) {
        short maxW = layer.width;
        Font font = layer.font;
        // Does nothing until the layer has a width and a font. A non-wrapped layer only gets
        // lineCount 1.
        if (maxW == 0 || font == null) return;

        if (!layer.wrapped) {
            layer.lineCount = 1;
            return;
        }

        ByteString content = layer.text;
        short i = 0;
        short lastBreak = -1;
        int lineAccum = 0, breakWidth = 0;
        // The line arrays allow one line per 8 bytes plus 8.
        int maxLines = (length(content.bytes) >> 3) + 8;
        
        short[] rawStarts = new short[maxLines];
        short[] rawWidths = new short[maxLines];
        short lineCount = 1;
        rawStarts[0] = 0;

        while (content.bytes[i] != 0) {
            byte ch = content.bytes[i];
            
            // Track word boundaries for wrapping
            if (ch == 13 || ch == 32) {
                lastBreak = i;
                breakWidth = lineAccum;
            }
            
            // A character that would not fit, or a CR, ends the line at the last break. With no
            // break, the line ends just before this character, and the scan resumes after the
            // break point.
            if (ch != 13 && lineAccum + measureChar(ch, lineAccum == 0, true, true, font) <= maxW) {
                // Accumulate character widths
                lineAccum += measureChar(ch, lineAccum == 0, false, true, font);
            } else {
                // Handle line break
                if (lastBreak == -1) {
                    lastBreak = (short)(i - 1);
                    breakWidth = lineAccum;
                }
                
                // Adjust width at break point
                if (lastBreak > 0) {
                    // The character before the break is re-measured as a line end, swapping its
                    // normal advance for the trimmed one.
                    byte bc = content.bytes[lastBreak - 1];
                    breakWidth += measureChar(bc, breakWidth == 0, true, true, font)
                                - measureChar(bc, breakWidth == 0, false, true, font);
                }
                
                rawWidths[lineCount - 1] = (short)breakWidth;
                rawStarts[lineCount++] = (short)(lastBreak + 1);
                i = lastBreak;
                lastBreak = -1;
                lineAccum = 0;
            }
            i++;
        }

        // Final line
        short[] starts = new short[lineCount + 1];
        short[] widths = new short[lineCount];
        
        for (int j = 0; j < lineCount; j++) {
            starts[j] = rawStarts[j];
            widths[j] = rawWidths[j];
        }
        
        if (i > 0) {
            byte ch = content.bytes[i - 1];
            lineAccum += measureChar(ch, lineAccum == 0, true, true, font)
                       - measureChar(ch, lineAccum == 0, false, true, font);
        }
        
        // An extra start entry at the terminator's index marks where the last line ends.
        starts[lineCount] = i;
        widths[lineCount - 1] = (short)lineAccum;

        layer.lineStarts = starts;
        layer.lineWidths = widths;
        layer.lineCount = lineCount;
        layer.maxWidth = maxW;
        // Height is the line count times font.glyphMap[0].
        setSize(maxW, (short)(lineCount * font.glyphMap[0]), layer);
    }

    public static void measureSingleLine(Layer layer) {
        ByteString content = layer.text;
        Font font = layer.font;
        if (content == null || font == null) return;
        
        // A wrapped layer without line data keeps its widths as they are.
        if (layer.wrapped && layer.lineStarts == null) return;

        short[] offsets = new short[layer.lineCount];
        // A single width entry covers the whole text, measured with trimming.
        offsets[0] = (short)measureText(content, 0, length(content.bytes), true, font);
        layer.lineWidths = offsets;
    }

    public static void setText(ByteString str, Layer layer) {
        layer.text = str;
        wrapText(layer);
        if (!layer.wrapped) {
            measureSingleLine(layer);
        }
        // The expression always yields 0, so the view returns to the first line.
        layer.scrollStart = ((short)0 < layer.lineCount) ? (short)0 : (layer.lineCount > 0 ? (short)(layer.lineCount - 1) : (short)0);
        invalidate(layer);
    }

    //================================================================
    // Game state
    //================================================================

    public static void setFinishLevel(boolean flag, int level, GameState2 raceState) {
        raceState.finishFixed = flag;
        if (flag) {
            // The switch on the constant 9 always adds 128, so levels are clamped to 1 through
            // stats column 9 + 128.
            int max = raceState.tables.stats[raceState.engine.vehicleType * 12 + 9];
            switch (9) {
                case 9: max += 128; break;
                case 10:
                case 11: max *= 10; break;
                default: break;
            }
            level = level > max ? max : (level < 1 ? 1 : level);
            raceState.finishLevel = level;
        }
    }

    public static boolean isRaceNotOver(GameState2 raceState) {
        // State flag 6 marks the states in which the race is over.
        return !testFlag(raceState.engine.state, 6, raceState);
    }

    /**
     * Estimates the rank mid-stage. It adds reference times interpolated over the part of the
     * current section already covered to the rally totals, adds the stage time so far, and ranks
     * the result. Before the start, after the race, or past the last checkpoint, the totals are
     * ranked as they are.
     */
    public static void updateRank(GameEngine vehicle, GameState2 raceState) {
        int classId = vehicle.vehicleType, mode = vehicle.state;
        int fastTime = raceState.rallyFastTime, slowTime = raceState.rallySlowTime, current = raceState.rallyTime;
        int currentLap = raceState.engine.lap;

        if (!testFlag(mode, 6, raceState) && mode != 0 && 1 != mode && raceState.camera.checkpointCount != currentLap) {
            int fastStart = currentLap == 0 ? 0 : getCourseParameter(classId, currentLap, true, raceState.camera);
            int slowStart = currentLap == 0 ? 0 : getCourseParameter(classId, currentLap, false, raceState.camera);
            int fastEnd = getCourseParameter(classId, currentLap + 1, true, raceState.camera);
            int slowEnd = getCourseParameter(classId, currentLap + 1, false, raceState.camera);
            
            int prevCheckpoint = currentLap == 0 ? 0 : raceState.camera.checkpointDistance[currentLap - 1];
            // pos is the progress between thresholds currentLap-1 and currentLap in 1/1024 steps. For example,
            // with thresholds 100 and 200 and baseOffset 150 << 10, pos = 51200 / 100 = 512, which
            // is halfway.
            int pos = (vehicle.distance - (prevCheckpoint << 10)) / (raceState.camera.checkpointDistance[currentLap + 1 - 1] - prevCheckpoint);
            
            fastTime += fastStart + (pos * (fastEnd - fastStart) >> 10);
            slowTime += slowStart + (pos * (slowEnd - slowStart) >> 10);
            current += vehicle.raceTime;
        }
        raceState.engine.rank = computeRank(classId, fastTime, slowTime, current, raceState);
    }

    public static boolean refill(int shift, int type, int amount, int c1, int c2, int capacity, GameState2 raceState) {
        if (raceState.engine.speed == 0) {
            int limit = capacity << 10;
            // c1 10, c2 10 and shift 1000 give (100 << 10) * 1000 / 100000 = 1024, which is 1.0.
            int delta = (c2 * c1 << 10) * shift / 100000;
            
            // Cap at maximum
            if (amount + delta > limit) {
                delta = limit - amount;
                // Reaching the cap also restarts the vehicle with action 5, so a full refill sends
                // it off.
                handleInput(5, true, raceState.engine);
            }
            
            GameEngine engine = raceState.engine;
            // Types 5 and 8 go to the water and type 7 to the condition. Other types change
            // nothing but still return the ratio test.
            switch (type) {
                case 5:
                case 8:
                    setWater(engine.water + delta, engine);
                    break;
                case 7:
                    setCondition(engine.condition + delta, engine);
                    break;
            }
            // True while the new total is below 768/1024 (75 %) of the limit. Per unit of capacity the
            // limit is 1024, and 76800 / 100 = 768.
            return (amount + delta) / capacity * 100 < 76800;
        }
        return false;
    }

    public static void recordMinimum(int x, int y, int z, int w, GameState2 raceState) {
        // -1 marks an empty record. A lower time z replaces the stored pair, together with its
        // score w.
        if (-1 == raceState.records[x][y][0] || z < raceState.records[x][y][0]) {
            raceState.records[x][y][0] = z;
            raceState.records[x][y][1] = w;
        }
    }

    public static boolean isRally(GameState2 raceState) {
        return raceState.raceMode == 0;
    }

    public static boolean testFlag(int bit, int idx, GameState2 raceState) {
        // bit is a bit position within stateMasks[idx].
        return ((raceState.stateMasks[idx] >> bit) & 1) != 0;
    }

    /**
     * Scales current, taken between fastTime and slowTime, into 1..limit,
     * where the limit comes from the stats of the given class.
     */
    public static int computeRank(int classId, int fastTime, int slowTime, int current, GameState2 raceState) {
        // Because of the constant switch, the limit is always the class stat plus 128. A current
        // at or beyond slowTime gets the top value, and one at or below fastTime gets 1.
        if (current >= slowTime) {
            int max = raceState.tables.stats[classId * 12 + 9];
            switch (9) {
                case 9: max += 128; break;
                case 10:
                case 11: max *= 10; break;
                default: break;
            }
            return max;
        }
        
        if (current <= fastTime) {
            return 1;
        }
        
        // Interpolation
        int fastScaled = fastTime;
        int slowScaled = slowTime;
        int currentScaled = current;
        int maxVal = current > slowTime ? current : slowTime;
        int mask = 0;
        // The loop builds 0x7fffffff, so times of 2097151 (0x7fffffff >> 10) or more are divided
        // by 1000 before the fixed-point math.
        for (int k = 0; k < 4; k++) {
            mask = mask << 8;
            if (k != 0) {
                mask = mask | 255;
            } else {
                mask = mask | 127;
            }
        }
        
        // Scale down large values to keep the fixed-point math in range
        if (maxVal >= mask >> 10) {
            fastScaled = fastTime / 1000;
            slowScaled = slowTime / 1000;
            currentScaled = current / 1000;
        }
        
        int range = slowScaled - fastScaled << 10;
        int slots = raceState.tables.stats[classId * 12 + 9];
        switch (9) {
            case 9: slots += 128; break;
            case 10:
            case 11: slots *= 10; break;
            default: break;
        }
        
        // The result is about 2 + (current - fastTime) * (slots - 2) / (slowTime - fastTime) in 10-bit
        // fixed point. For example, with fastTime 0, slowTime 1000, slots 128 and current 500, the step
        // is 1024000 / 126 = 8126, then 524288000 / 8126 = 64519, >> 10 = 63, plus 2 = 65.
        int scaled = ((int)(((long)(currentScaled - fastScaled << 10) << 10)
                         / (range / (slots - 2))) >> 10 << 10 >> 10) + 2;
        
        int max = raceState.tables.stats[classId * 12 + 9];
        switch (9) {
            case 9: max += 128; break;
            case 10:
            case 11: max *= 10; break;
            default: break;
        }
        return clamp(scaled, 1, max);
    }

    /**
     * Closes a stage. In a rally it stores the rank before the stage as previousRank, adds the
     * stage time and both reference times to the totals, re-ranks and moves the stage counter on.
     * A stage record is kept unless the state is 4. Finally sound 2, 3 or 4 is played by state and
     * rank.
     */
    public static void endStage(GameState2 saveData) {
        int engineState = saveData.engine.state;
        boolean ready = engineState == 4;

        if (isRally(saveData)) {
            saveData.previousRank = computeRank(saveData.rallyVehicle, saveData.rallyFastTime, saveData.rallySlowTime, saveData.rallyTime, saveData);
            saveData.rallyTime += saveData.engine.raceTime;
            saveData.rallyFastTime += getCourseParameter(saveData.rallyVehicle, saveData.camera.checkpointCount, true, saveData.camera);
            saveData.rallySlowTime += getCourseParameter(saveData.rallyVehicle, saveData.camera.checkpointCount, false, saveData.camera);
            updateRank(saveData.engine, saveData);
            
            // After 7 stages, or at once in state 4, the stage restarts at -1. Row 7 records a
            // minimum only outside state 4.
            if (++saveData.savedStage >= 7 || ready) {
                saveData.savedStage = -1;
                if (!ready) {
                    recordMinimum(7, saveData.rallyVehicle, saveData.rallyTime,
                        computeRank(saveData.rallyVehicle, saveData.rallyFastTime, saveData.rallySlowTime, saveData.rallyTime, saveData), saveData);
                }
            }
        }

        if (!ready) {
            recordMinimum(saveData.stage, saveData.engine.vehicleType, saveData.engine.raceTime, -1, saveData);
        }

        int y = saveData.engine.rank;
        // State 4 or rank 81 and above plays sound 2, rank 3 and below plays sound 3, and every
        // other rank plays sound 4.
        int mode = 4 == saveData.engine.state ? 2 : (y <= 3 ? 3 : (y >= 81 ? 2 : 4));
        playSound(mode, false, ((GameWorld)dakarState.frame).player);
    }

    public static void transferRecords(ByteStream stream, boolean read, GameState2 saveData) {
        // Walks all 8 × 3 × 2 record ints in the same order for reading and writing. A null stream
        // resets each one to -1, empty.
        for (int s = 0; s < 8; s++) {
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 2; i++) {
                    if (stream == null) {
                        saveData.records[s][j][i] = -1;
                    } else if (read) {
                        saveData.records[s][j][i] = readInt(stream);
                    } else {
                        writeInt(saveData.records[s][j][i], stream);
                    }
                }
            }
        }
    }

    //================================================================
    // Misc
    //================================================================

    public static void vibrateIfEnabled(int ms, PlayerUnit player) {
        // Acts only while the world's vibration setting is on, and then vibrates as vibrate does.
        if (((GameWorld)dakarState.frame).vibrationEnabled) {
            isPlaying(player.channel);
            SharedState shared = getSharedState();
            if (shared.ready) {
                Display.getDisplay(dakarState.midlet).vibrate(ms);
                shared.vibrateUntil = (int)System.currentTimeMillis() + ms;
            }
        }
    }

    public static void applyBehavior(Element el, int channel, ToneMixer behavior) {
        // The mixer drives this channel of the element from its next tick; the new target takes a
        // snapshot of its base values on the first mix.
        behavior.target = el;
        behavior.property = channel;
        behavior.started = 0;
    }

    public static void loadSounds(PlayerUnit player) {
        // soundPage must hold at least 10 items.
        for (int i = 0; i < 10; i++) {
            player.sounds[i] = (Mask)getObject(i, player.soundPage);
        }
    }

    public static String currentTrack;
    public static GameWorld currentWorld;
    public int positionX;
    public static boolean ready;
    public int positionY;
    public static String titleText;
    public int positionZ;
    public boolean crashed;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int elapsedTime;
    public int boost;
    public static int[] levelScores;
    public int brake;
    public int throttle;
    public static int frameIndex;
    public int lives;
    public boolean alertActive;
    public int stage;
    public static GameCanvas displayCanvas;
    public static int timer;

	/**
	 * Requests sound mode on the player unit. When the mode differs it switches the channel to
	 * that sound, at full volume except mode 10. A REALIZED player (200) is placed in one of 4
	 * pool slots and prefetched. A PREFETCHED player (300) starts unless the channel is paused or
	 * the audio manager is muted. With sound off nothing happens unless force is set.
	 */
	public static void playSound(int mode, boolean force, PlayerUnit playerUnit) {
		if (force || ((GameWorld) dakarState.frame).soundEnabled) {
			playerUnit.requestedSound = mode;
			if (mode != playerUnit.currentSound) {
		        assignSound(playerUnit.sounds[mode], playerUnit.channel);
		        
		        if (mode != 10)
		        	setVolume((short) 255, playerUnit.channel);
		        playerUnit.currentSound = mode;
		    }
			
			Channel mediaPlayer = playerUnit.channel;
			if (getPlayerState(mediaPlayer.sound) == 200) {
			    Mask sound = mediaPlayer.sound;
			    
			    if (sound.player == null)
			        realizePlayer(sound);
			    
			    AudioPlayerListener audio = getAudioManager();
			    int allowEmptySlot = 1;
			    int done = 0;
			    // Repeats the slot search until it succeeds or finds no slot. After a failure the
			    // next pass no longer takes empty slots and evicts an occupied one instead.
			    while (done == 0) {
			    	acquireLock();
			    	attempt: {
			    		try {
			    			if (sound.player.getState() != 300) {
			    				String locator = sound.getContentType();
			    				int useEmptySlot = allowEmptySlot;
			    				int bestScore = Integer.MAX_VALUE;
			    				int bestSlot = -1;
			    				Mask[] slotPlayers = audio.slotSounds;
			    				acquireLock();
			    				int slot = 0;
			    				while (true) {
			    					int chosenSlot;
			    					// Take an empty slot, else evict the player with the same source or the oldest one.
			    					pick: {
			    						if (slot < 4) {
			    							if (slotPlayers[slot] != null) {
			    								int stamp = audio.slotStamps[slot];
			    								int sourcePenalty;
			    								if (slotPlayers[slot].getContentType() == locator) {
			    									sourcePenalty = 0;
			    								} else {
			    									// A different content type adds a large penalty, so
			    									// a player of the same type is evicted first, and
			    									// among equals the lowest stamp, the oldest, goes.
			    									sourcePenalty = 1879048192;
			    								}
			    								int score = stamp + sourcePenalty;
			    								if (score < bestScore) {
			    									bestScore = score;
			    									bestSlot = slot;
			    								}
			    								slot++;
			    								continue;
			    							}
			    							if (useEmptySlot == 0) {
			    								slot++;
			    								continue;
			    							}
			    							lockCounts[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = slot;
			    						} else if (bestSlot != -1) {
			    							Mask evicted = slotPlayers[bestSlot];
			    							for (int channel = 0; channel < 1; channel++) {
			    								// A victim that is still bound to a channel is only
			    								// deallocated, keeping its player. Otherwise it is
			    								// closed.
			    								if (audio.channels[channel].sound == evicted) {
			    									acquireLock();
			    									try {
			    										removeSound(evicted, getAudioManager());
			    										evicted.player.deallocate();
			    									} catch (Throwable ignored) {}
			    									lockCounts[threadSlot(Thread.currentThread())]--;
			    									lockCounts[threadSlot(Thread.currentThread())]--;
			    									chosenSlot = bestSlot;
			    									break pick;
			    								}
			    							}
			    							closePlayer(evicted);
			    							lockCounts[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = bestSlot;
			    						} else {
			    							lockCounts[threadSlot(Thread.currentThread())]--;
			    							chosenSlot = bestSlot;
			    						}
			    					}
			    					// -1 means no slot could be found. The loop ends, and the
			    					// attempt counts as done without prefetching.
			    					if (chosenSlot == -1) {
			    						break;
			    					}
			    					sound.player.prefetch();
			    					acquireLock();
			    					audio.slotSounds[chosenSlot] = sound;
			    					// Stamps only grow, so the pool can tell its oldest entry by
			    					// the lowest stamp.
			    					audio.slotStamps[chosenSlot] = audio.nextStamp++;
			    					lockCounts[threadSlot(Thread.currentThread())]--;
			    					break attempt;
			    				}
			    			}
			    			done = 1;
			    		} catch (Throwable e) {
			    			allowEmptySlot = 0;
			    		}
			    	}
			    	lockCounts[threadSlot(Thread.currentThread())]--;
			    }
			}
			    
			acquireLock();
			
			try	    
			{
				if ((getPlayerState(mediaPlayer.sound) == 300) &&
					      (!mediaPlayer.paused) && (!getAudioManager().muted))
			        mediaPlayer.sound.player.start();
			}
			catch (Throwable e) 
			{
				
			}
			
			lockCounts[threadSlot(Thread.currentThread())]--;
		}
	}

	public static void setGaugeLevel(ColoredElement item, int value, TrackScene scene) {
		// v is value scaled to a 0..100 range per 1024, e.g. 512 gives 50. Values 523 and up (v >
		// 50) pick image 0, 204 and below (v < 20) pick image 2, and the rest pick image 1. 204 is
		// also the level at or below which updateHud blinks a gauge.
		int v = value * 100 >> 10;
		int index = (v > 50) ? 0 : (v < 20) ? 2 : 1;
		applyColor(scene.colors[index], item);
	}

	/**
	 * Writes the player's rank into the rank label, sets its alignment to 1, flags HUD part 8192
	 * dirty and arms a 2000 ms highlight.
	 */
	public static void showRank(TrackScene scene) {
		Layer layer = scene.rankLabel;
	    
	    setText(new ByteString(scene.playerVehicle.rank), layer);
	    
	    Layer layer1 = scene.rankLabel;
	    if (layer1.alignment != 1) {
	        layer1.alignment = 1;
	        invalidate(layer1);
	    }
	    scene.dirtyFlags |= 8192;
	    scene.highlightTimer = 2000;
	}

	/**
	 * Places the map view one view span before the vehicle's camera position, never past the track
	 * end minus 1280 units (1310720). It clears every lane's surface and marker cursors so lookups
	 * restart from the track start, then refreshes the gauges, gear marker and rank.
	 */
	public static void resetLayout(TrackScene scene) {
		int i = scene.session.camera.length - 1310720;
	    int j = computeViewTop(scene.playerVehicle, scene.session, i >> 10);
	    
	    if (j > 20480) {
	        j -= 20480;
	    }
	    if (j > i)
	        j = i;
	    
	    scene.trackView.mapScroll = j;
	    
	    Camera camera = scene.session.camera;
	    for (int k = 0; k < camera.laneCount; k++) {
	        camera.surfaceIndex[k] = 0;
	        camera.surfaceStart[k] = 0;
	        camera.markerFirst[k] = 0;
	        camera.markerOrigin[k] = 0;
	    }
	    
	    for (int k = 0; k < 2; k++) {
	        setVisible(true, scene.gauges[k]);
	    }
	    
	    selectFrame(0, scene.gearMarker);
	    updateHud(0, scene);
	    showRank(scene);
	    scene.layoutReset = true;
	    invalidate(scene);
	}

	public static void updateHud(int ticks, TrackScene scene) {
		int water = scene.playerVehicle.water;
        int condition = scene.playerVehicle.condition;
        int limit;
        
        {
	        ByteTable table = scene.playerVehicle.data; int offset = scene.playerVehicle.vehicleType; int column = 2;
	        // specTable holds 12 values per difficulty row. Column 2 is the divisor for water
	        // and column 0 the divisor for condition. A zero entry makes the division throw
	        // ArithmeticException.
	        limit = table.stats[offset * 12 + column];
	    }
	    // A switch on the constant 2 matches no case, so limit stays the raw column value, and the
	    // same holds below for column 0.
	    switch (2) { case 9: limit += 128; break; case 10: case 11: limit *= 10; break; }
	    
	    // Water over its maximum gives a 0 to 1024 fraction: a stat of 50 with water 25600 gives
	    // 512, half full.
	    int rateA = water / limit;
	    
	    {
	        ByteTable table = scene.playerVehicle.data; int offset = scene.playerVehicle.vehicleType; int column = 0;
	        limit = table.stats[offset * 12 + column];
	    }
	    switch (0) { case 9: limit += 128; break; case 10: case 11: limit *= 10; break; }
	    
	    int rateB = condition / limit;

	    scene.blinkTimer += ticks;
	    scene.flashTimer -= ticks;

	    // Toggle the blinking parts every 350 ms.
	    if (scene.blinkTimer >= 350) {
	        scene.blinkTimer -= 350;

	        // A gauge at 204 or below, under 20 %, blinks with blinkOn, and a higher gauge stays
	        // visible.
	        setVisible(rateA > 204 || scene.blinkOn, scene.gauges[0]);
	        setVisible(rateB > 204 || scene.blinkOn, scene.gauges[1]);

	        boolean showAlert = scene.blinkOn && scene.playerVehicle.alertActive;
	        scene.dirtyFlags |= 6110;
	        selectFrame(showAlert ? 1 : 0, scene.gearMarker);

	        if (scene.flashTimer > 0) {
	            setVisible(scene.blinkOn, scene.statusLabel);
	            scene.dirtyFlags |= 32;
	        } else {
	            if (!scene.statusLabel.visible) {
	                setVisible(true, scene.statusLabel);
	                scene.dirtyFlags |= 32;
	            }
	        }
	        scene.blinkOn = !scene.blinkOn;
	    }

	    // -(-(x * 16) >> 10 << 10) >> 10 rounds x * 16 / 1024 up: 1024 gives a height of 16, and
	    // even a level of 1 gives 1.
	    setGaugeHeight(scene.gauges[0], -(-(rateA * 16) >> 10 << 10) >> 10, scene);
	    setGaugeLevel(scene.gauges[0], rateA, scene);

	    setGaugeHeight(scene.gauges[1], -(-(rateB * 16) >> 10 << 10) >> 10, scene);
	    setGaugeLevel(scene.gauges[1], rateB, scene);
	    
	    // Gears 0 and 1 both show slot 0. The marker moves 14 pixels per slot, and both slots are
	    // recoloured.
	    int nextGear = scene.playerVehicle.gear - 1;
	    if (nextGear < 0) nextGear = 0;
	    int dx = nextGear - scene.shownGear;

	    if (dx != 0) {
	        applyColor(scene.colors[4], scene.gearSlots[scene.shownGear]);
	        applyColor(scene.colors[3], scene.gearSlots[nextGear]);
	        setPosition((short)(scene.gearMarker.left + 14 * dx), (short)(scene.gearMarker.top + 0 * dx), scene.gearMarker);
	        scene.shownGear = nextGear;
	        scene.dirtyFlags |= 6110;
	    }

	    // The highlight armed by showRank lasts 2000 ticks. When it runs out and
	    // icons[10] is not shown, the session is reset and the highlight re-armed.
	    if (scene.widgets[13].visible) {
	        scene.highlightTimer -= ticks;
	        if (scene.highlightTimer <= 0 && !scene.widgets[10].visible) {
	            updateRank(scene.playerVehicle, scene.session);
	            showRank(scene);
	        }
	    }
	}

	/**
	 * Keeps the gauge's bottom edge fixed while its height changes.
	 */
	public static void setGaugeHeight(ColoredElement item, int deltaY, TrackScene scene) {
		short x = item.left; 
		short y = item.top; 
		short w = item.width;
		setPosition(x, (short)(y + item.height - deltaY), item);
		setSize(w, (short)deltaY, item);
	}

	/**
	 * Runs a menu or screen command for a Unit and returns false for unknown ones. Most commands
	 * are screen changes through advanceTo. Command 2 starts a race, 20, 21 and 51 read on/off
	 * options, 22 quits, 25 to 29 set the language, 30 to 32 pick the class, 33 to 39 the stage,
	 * and 40 and 41 page the records.
	 */
	public static boolean handleCommand(int cmd, Unit canvas) {
        GameState2 saveData = canvas.world.saveData;
		
		switch(cmd) { 
		case 1:
			advanceTo(23, canvas.world);
			break;
		case 2: { // jugar
        	   GameWorld world = canvas.world;
               // Mode 0 starts a new race. Any other mode resumes the world and sets mode 2.
               if(canvas.mode == 0) {
            	
            	   PlayerUnit player = world.player;
   	            	// sounds[10] holds the custom track. If it is the active mode (requestedSound
   	            	// 10), its session is stopped before the reference is dropped.
   	            	if(player.trackPage != null) {
   	            		if(player.requestedSound == 10) {
   	            			stopChannel(player.channel);
   	            			assignSound(null, player.channel);
   	            		}
   	            		player.sounds[10] = null;
   	            		releaseCacheEntry(56, (GameWorld) dakarState.frame);
   	            		player.trackPage = null;
   	            	}
               
                   canvas.leaving = true;
                         
                   canvas.mode = -1;

                   ByteTable statsTable = canvas.world.saveData.tables;
                   // The tables are loaded from page 27 once and reused afterwards.
                   if (statsTable.values == null) {
                       loadTables(statsTable);
                   }
                   
                   saveData.finishFixed = false;
                   saveData.conditionLocked = false;
                   saveData.waterLocked = false;
                   
                   if(isRally(saveData)) {
                	   if (-1 == saveData.savedStage) {  // No game in progress
                           saveData.savedStage = 0;
                               saveData.previousRank = -1;
                               saveData.rallyTime = 0;
                               saveData.rallyFastTime = 0;
                               saveData.rallySlowTime = 0;
                      }
                	   saveData.stage = saveData.savedStage;
                	   // A rally always races the class chosen for the rally, and a single race
                	   // uses the vehicle's current class.
                	   reset(saveData.rallyVehicle, saveData.engine);
                    } else {
                       reset(saveData.engine.vehicleType, saveData.engine);
                    }
                   
                    // The old track arrays are dropped before a fresh Camera is built, and the
                    // stage's track page, stage + 15, is then fetched.
                    if(saveData.camera != null) {
                    	saveData.camera.surfaces = (byte[][])null;
                        saveData.camera.terrainEnd = null;
                        saveData.camera.markerFirst = null;
                        saveData.camera.surfaceIndex = null;
                        saveData.camera.markerSegments = (byte[][])null;
                        saveData.camera.markerEnd = null;
                        saveData.camera.markerOrigin = null;
                        saveData.camera.surfaceStart = null;
                        saveData.camera.surfaceTypes = null;
                        saveData.camera = null;
                    }
                    saveData.camera = new Camera();
                    int initialCamPage = saveData.stage + 15;
                    getOrLoadPage(initialCamPage, true, (GameWorld) dakarState.frame);
                    saveData.clock = 0;
                    saveData.rivalTimer = 1500;
                    saveData.lastIndex = -1;
                    saveData.spawnCount = 0;
                    
                    Pool pool = saveData.particles;
                    // All 12 particles are marked dead, so spawnParticle reuses them from the
                    // first slot.
                    for (int i = 0; i < 12; i++) {
                       	pool.slots[i].life = -1;
                    }
                       
                    resetControls(0, saveData.controls);
                           
                    canvas.world.active = false;	
                    advanceTo(0, canvas.world);
               
               }
               else {
            	   setActive(true, canvas.world);
                   canvas.mode = 2;
               }  
               break;
	        }
		case 3:
			advanceTo(5, canvas.world);
			break;
		case 4: {
			canvas.paused = true;
			showPauseMenu(canvas.world);
			break;
			}
		case 5:
			advanceTo(8, canvas.world);
			break;
		case 6:
			advanceTo(12, canvas.world);
			break;
		case 7:
			advanceTo(13, canvas.world);
			break;
		case 9:
			advanceTo(14, canvas.world);
			break;
		case 10:
			advanceTo(6, canvas.world);
			break;
		case 13: 
			return handleSoftKey(true, canvas);
		case 14: 
			return handleSoftKey(false, canvas);
		case 15:
			advanceTo(7, canvas.world);
			break;
		case 16: {
			if(isRaceNotOver(saveData))
				advanceTo(11, canvas.world);
			else 
				handleCommand(3, canvas);
			break;
			}
		case 17: {
			if(isRaceNotOver(saveData))
				advanceTo(10, canvas.world);
			else 
				handleCommand(10, canvas);
			break;
			}
		case 18: {
        	 canvas.leaving = true;
	         advanceTo(23, canvas.world);
	         break;
			 }
		case 19: {
			   ItemList entry = (ItemList) canvas.menu;
			   // Runs the command stored on the selected menu item.
			   handleCommand((int) getItem(entry.selected, entry).command, canvas);
			   break; 
			 }
		case 20: {
		   // The option's second child is an on/off list in which selection 0 means on.
		   boolean newVal = ((ItemList) getChild(1, getItem(0, (ItemList) canvas.menu))).selected == 0;
		   boolean soundOn = newVal;
		   GameWorld world = canvas.world;
		   world.soundEnabled = newVal;
		   if(!world.soundEnabled)
			   stopChannel(world.player.channel);
		   if(soundOn) {
			   getSharedState();
			   playSound(5, false, canvas.world.player);
		   }
		   
		break;
		}
		case 21: {
		   boolean newVal = ((ItemList) getChild(1, getItem(1, (ItemList) canvas.menu))).selected == 0;
		   canvas.world.vibrationEnabled = newVal;
		   if(newVal)
			    vibrateIfEnabled(250, canvas.world.player);
		   else
			   getSharedState();
		   break;
		}
		case 22: {
			   vibrate(0);
	           // Quit: stops vibration, sends -116 to the top popup once, marks the MIDlet
	           // stopped, closes the world and ends the application.
	           Game root = dakarState.frame;
	           if(!root.closed) {
	        	   TreeNode handler = root.topPopup;
	        	   if(handler != null) { // if any, notify
	        		   dispatchEvent(handler, -116, -1, handler);
	               }
	        	   root.closed = true;
	           }
	           Dakar midlet = game;
	           midlet.stopped = true;
	           currentWorld.close();
	           System.gc();
	           ((MIDlet) midlet).notifyDestroyed();
	    	   break; 
		}
		case 23:
			advanceTo(17, canvas.world);
			break;
		case 24:
			advanceTo(18, canvas.world);
			break;
		case 25:
			setLanguage((byte)5, canvas);
			break;
		case 26:
			setLanguage((byte)3, canvas);
			break;
		case 27:
			setLanguage((byte)4, canvas);
			break;
		case 28:
			setLanguage((byte)8, canvas);
			break;
		case 29:
			setLanguage((byte)7, canvas);
			break;
			
		case 30:
		case 31:
		case 32: {
			// Commands 30..32 map to vehicle class 0..2. The rally keeps the class only when
			// isRally holds.
			int vehicle = cmd - 30;
			saveData.engine.vehicleType = vehicle;
			if(isRally(saveData)) {
				saveData.rallyVehicle = vehicle;
				if(canvas.world.stageInfoEnabled) 
					handleCommand(42, canvas);
				else
				   advanceTo(20, canvas.world);
			}
			else
				handleCommand(24, canvas);
			break;
			}
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39: {
			saveData.stage = cmd - 33;
			if(canvas.world.stageInfoEnabled)
				handleCommand(42, canvas);
			else
				handleCommand(2, canvas);
			break;
			}

		case 40: {
			canvas.world.page = canvas.world.page - 1;
			// (page + 8) % 8 wraps -1 to 7 across the 8 record pages.
			canvas.world.page = (canvas.world.page + 8) % 8;
			showRecords(canvas);
			break;
		}
		case 41: {
			canvas.world.page = canvas.world.page + 1;
			canvas.world.page = canvas.world.page % 8;
			showRecords(canvas);
			break;
		}
		case 42: 
			advanceTo(19, canvas.world);
			break;
		case 43: {
			saveData.raceMode = 1;
			handleCommand(23, canvas);
			break;
			}
		case 44: {
			saveData.raceMode = 0;
			int savedStage = saveData.savedStage;
			// A rally already past its first stage goes to screen 9 first. Otherwise the flow
			// continues as command 23.
			if(savedStage > 0) {
				
				advanceTo(9, canvas.world);
			}
			else
				handleCommand(23, canvas);
			break;
			}
		case 45:
			layoutTextPanel(canvas);
			break;
		case 47: { 
			TrackScene scene = (TrackScene)canvas;
	        int mode = scene.statusText;
	        int newState;
	        
	        // In state 0 the command starts the countdown state 1 and plays sound 0, clearing a
	        // pending layout reset.
	        if(saveData.engine.state == 0) {
	        	if(scene.layoutReset) {
	                  scene.layoutReset = false;
	                  scene.dirtyFlags |= 5247;
	                  scene.flashTimer = 0;
	              }
	              setState(1, scene.playerVehicle);
	              playSound(0, false, scene.world.player);
	        }
	        else if(mode == 22) {
	        	scene.layoutReset = false;
	        	scene.dirtyFlags |= 5247;
	        	scene.flashTimer = 0;
	        }
	        else if(mode == 20) {
	        	resetLayout(scene);
	        }
	        else if(mode != 27 && testFlag(saveData.engine.state, 6, saveData)) {
	        	if(isRally(scene.world.saveData)) {
	        		saveRecord(0, scene.world);
	        		// A finished rally stage goes to screen 5 in state 4, to 22 when the rally is
	        		// complete (savedStage back to -1), and otherwise to 21.
	        		newState = (4 == scene.playerVehicle.state) ? 5 : ((-1 == scene.world.saveData.savedStage) ? 22 : 21);
	        	}
	        	else
	        		newState = 5;
	        	advanceTo(newState, scene.world);
	        }
		
		break; }
		case 49: {
			if(isRally(canvas.world.saveData))
				advanceTo(20, canvas.world);
			else {
				handleCommand(2, canvas);
			}
			break;
		}
		case 50: {
			ByteTable statsTable = canvas.world.saveData.tables;
            if(statsTable.values == null) {
                loadTables(statsTable);
            }
			advanceTo(21, canvas.world);
			break;
		}
		case 51: {
		   ItemList onOffOpt = (ItemList) getChild(1, getItem(2, (ItemList) canvas.menu));
		   GameWorld world = canvas.world;
		   boolean newVal = onOffOpt.selected == 0;
		   world.stageInfoEnabled = newVal;
			break;
		}
		case 52:
			// Leads to screen 20 only when the screen below the current one is the race, stack
			// entry 0.
			if(canvas.world.stack[canvas.world.stackTop - 1] == 0)
				advanceTo(20, canvas.world);
			else
				handleCommand(2, canvas);
			break;
			
		default:
			return false;
	}
		return true;
}
	
	public static void setLanguage(byte languageId, Unit canvas) {
	        // Only 3, 4, 5, 7 and 8 are stored, but saveRecord runs for any changed value.
	        // Command 3 follows in every case.
	        if(languageId != canvas.world.language) {
               GameWorld world = canvas.world;
               switch(languageId) {
                   case 3:
                   case 4:
                   case 5:
                   case 7:
                   case 8:
                       world.language = languageId;
                       break;
               }
               saveRecord(1, canvas.world);
            }
	        handleCommand(3, canvas);
	}
	
	/**
	 * Sizes labels under node. It recurses through containers. Wrapped labels get 14 pixels per
	 * line, and others shrink to their text width and may be centred in the parent. fitParent
	 * widens the parent so that it holds the label.
	 */
	public static void fitLabels(Element node, boolean center, boolean fitParent, Unit canvas) {
        if(node != null) {
            if(node instanceof Container) {
                Container container = (Container)node;
                short subItemsCount = 0;  // count the children of the container
                for(Element child = container.firstChild; child != null; child = child.next)
                    subItemsCount++;
                short childCount = subItemsCount;
                for(int index = 0; index < childCount; index++)
                    fitLabels(getChild(index, (Container)node), center, fitParent, canvas);
            } else if(node instanceof Layer) {
                Layer label = (Layer)node;
                if(label.wrapped) {
                    setSize(label.width, (short)(label.lineCount * 14), label);
                }
                else {
                	Font font = label.font;
                	ByteString title = label.text;
                	short textWidth = (short) measureText(title, 0, length(title.bytes), true, font);
                	short middle = (short)(label.parent.width / 2);
                	setSize(textWidth, label.height, label);
                	if(center)
                		setCenter(middle, center(rect(label.left, label.top, label.width, label.height))[1], label);
                }
                // widen the parent so that it holds the label
                if(fitParent) {
                	Element parent = node.parent;
                	if(parent != null && parent.width < node.left + node.width) {
                		setSize((short) (node.left + node.width), parent.height, parent);
                	}
                }
            }
        }
	}

	/**
	 * Fills the records screen for world.page: the page title goes into two labels, and each of
	 * the three rows holds a time plus an optional score, written into the label pair 8 + 2r and 9
	 * + 2r. The two columns are then laid out and fitted.
	 */
	public static void showRecords(Unit canvas) {
        ParseState textPage = getOrLoadPage(51, true, canvas.world);
        Layer valuePattern = (Layer) getObject(6, canvas.layout);
        ByteString value = (ByteString) getObject(4 + canvas.world.page, textPage);
    
        setText(new ByteString(value), valuePattern);
        Layer valuePattern1 = (Layer) getObject(7, canvas.layout);
        setText(new ByteString(value), valuePattern1);
        GameState2 engine = canvas.world.saveData;
        int labelIndex = 0;
        ByteString prefix = (ByteString) getObject(16, textPage);
        ByteString suffix = (ByteString) getObject(17, textPage);
        for (int row = 0; row < 3; row++) {
        	ByteString line = formatDuration(engine.records[canvas.world.page][row][0], canvas.world);
        	int score = engine.records[canvas.world.page][row][1];
        	// -1 marks a row without a score, so only the time is shown.
        	if (score != -1) {
        		append(fromString(" ").bytes, line);
        		append(prefix.bytes, line);
        		append(new ByteString(score).bytes, line);
        		append(suffix.bytes, line);
        	}
        	Layer rowLabel = (Layer) getObject(8 + labelIndex, canvas.layout);
        	setText(new ByteString(line), rowLabel);
        	int nextIndex = labelIndex + 1;
        	setText(line, (Layer) getObject(8 + nextIndex, canvas.layout));
        	labelIndex = nextIndex + 1;
        }
        Panel leftColumn = (Panel) getObject(4, canvas.layout);
        layoutRow(leftColumn);
        Panel rightColumn = (Panel) getObject(5, canvas.layout);
        layoutRow(rightColumn);
        fitLabels(valuePattern, true, false, canvas);
        fitLabels(valuePattern1, true, false, canvas);
        fitLabels(leftColumn, false, true, canvas);
        fitLabels(rightColumn, false, true, canvas);
        // Cells are centred only after fitLabels has sized the columns, so the widths used here
        // are final.
        for (int row = 0; row < 3; row++) {
        	Element leftCell = (Container) getChild(row, (Container) getChild(0, leftColumn));
        	setCenter((short) (leftColumn.width / 2), center(rect(leftCell.left, leftCell.top, leftCell.width, leftCell.height))[1], leftCell);
        	Element rightCell = (Container) getChild(row, (Container) getChild(0, rightColumn));
        	setCenter((short) (rightColumn.width / 2), center(rect(rightCell.left, rightCell.top, rightCell.width, rightCell.height))[1], rightCell);
        }
    }

	/**
	 * Returns false when the screen has no content. Otherwise it forwards the key, and keys 17 and
	 * 21 and keys 18 and 20 set the visible left and right arrow buttons' pressed and selected
	 * states to the opposite of pressed.
	 */
	public static boolean handleKey(byte keyCode, boolean pressed, Unit canvas) {
        boolean padPresent;
        if(canvas.content != null) {
            padPresent = true;
        } else
        padPresent = false;
        if(!padPresent)
            return false;
        if(pressed)
            canvas.onKey(keyCode);
        else
            canvas.onCode(keyCode);
        switch(keyCode) {
            case 17:
            case 21:
          		if(canvas.leftArrow.visible) {
                      LoadableNode loadableNode = canvas.leftArrow;
                      setPressed(!pressed, loadableNode);
                      setSelected(!pressed, loadableNode);
          		}
          	    break;
            case 18:
            case 20:
               if(canvas.rightArrow.visible) {
                   LoadableNode itemNode = canvas.rightArrow;
                   setPressed(!pressed, itemNode);
                   setSelected(!pressed, itemNode);
               }
               break;
         }
         return true;
	}
	
	
	/**
	 * Maps the two soft keys to commands by screen kind. Kinds 6 and 10 quit on the first key,
	 * kind 7 clears the records, kind 9 continues the saved rally or abandons it, and kind 11
	 * leads to command 3. The second key mostly leads to command 1. Unlisted kinds return false.
	 */
	public static boolean handleSoftKey(boolean firstKey, Unit canvas) {
        int softMenuCode = 0;
        switch(canvas.kind) {
           case 6:
           case 10:
              if(firstKey) {
                  vibrate(0);
                  Game root = dakarState.frame;
                  if(!root.closed) {
                	  TreeNode handler = root.topPopup;
                	  if(handler != null) { // if any, notify
                         dispatchEvent(handler, -116, -1, handler);
                      }
                	  root.closed = true;
                  }
                  Dakar midlet = game;
                  midlet.stopped = true;
                  currentWorld.close();
                  System.gc();
                  ((MIDlet) midlet).notifyDestroyed();
                  break;
              }
              softMenuCode = 1;
              break;
           case 7:
              if(firstKey) {
                  transferRecords(null, true, canvas.world.saveData);
              }
              softMenuCode = 1;
              break;
           case 9:
              if(firstKey) {
                  softMenuCode = 50;
                  break;
              }
              // Abandoning clears the saved stage and saves at once, so the rally cannot be
              // resumed.
              canvas.world.saveData.savedStage = -1;
              saveRecord(0, canvas.world);
              softMenuCode = 23;
              break;
           case 11:
              if(firstKey) {
                  softMenuCode = 3;
                  break;
              }
              softMenuCode = 1;
              break;
        }
        if(softMenuCode != 0) {
            handleCommand(softMenuCode, canvas);
            return true;
        } else {
            return false;
        }
    }
	
	public static void layoutTextPanel(Unit canvas) {
        // Lays out the row panel held by the menu's selected item.
        ItemList menu = (ItemList) getObject(3, canvas.layout);
        layoutRow((Panel) getChild(0, getItem(menu.selected, menu)));
    }
	
	public static void applyFlags(Effect effect, boolean allowed, boolean visible, Unit canvas) {
		// A disallowed effect is hidden. An allowed one is shown with frame 1 when visible is set
		// and frame 0 otherwise.
		if(allowed) {
	         setVisible(true, effect);
	         selectFrame(visible ? 1 : 0, effect);
	      } else {
	         setVisible(false, effect);
	      }
	}

    public int checkpointIndex;
    public int energy;
    public static String midiError;
    public static String versionText;
    public static boolean updatedSincePaint = true;
    public int direction;
    public int boostTimer;
    public static int[] scoreTable;
    public static int pendingAction = 0;
    public int crashTimer;
    public static int selection;
    public static int[] progressTable;

    /**
     * A write stream gets a CRC-32 of bytes 4 to size - 1 stored big-endian in its first four
     * bytes and is then saved as the store's record. buffer and name are dropped either way.
     */
    public static void closeStream(ByteStream byteStream) {
        if (byteStream.writeMode != 0) {
            int crc = (int) crc32(byteStream.buffer, 4, byteStream.size - 4);
            byteStream.position = 0;
            writeInt(crc, byteStream);
            accessRecord(byteStream.name, byteStream.buffer, byteStream.size, true);
        }
        byteStream.buffer = null;
        byteStream.name = null;
    }

    public static void writeInt(int value, ByteStream stream) {
        byte[] buf = stream.scratch;
        // Big-endian, so 0x01020304 is written as 1, 2, 3, 4.
        buf[0] = (byte) (255 & value >> 24);
        buf[1] = (byte) (255 & value >> 16);
        buf[2] = (byte) (255 & value >> 8);
        buf[3] = (byte) (255 & value);
        writeBytes(buf, 4, stream);
    }

    public static byte readByte(ByteStream stream) {
        return stream.buffer[stream.position++];
    }

    public static int writeBytes(byte[] input, int length, ByteStream stream) {
        System.arraycopy(input, 0, stream.buffer, stream.position, length);
        stream.position += length;
        // Writing past the end grows both size and limit to the new position.
        if (stream.position > stream.size) {
            stream.limit = stream.size = stream.position;
        }
        return length;
    }

    public static int readInt(ByteStream stream) {
        byte[] data = stream.buffer;
        int offset = stream.position;
        int result = data[offset] & 255;
        result = result << 8 | data[offset + 1] & 255;
        result = result << 8 | data[offset + 2] & 255;
        result = result << 8 | data[offset + 3] & 255;
        stream.position += 4;
        return result;
    }

    /**
     * The standard reflected CRC-32, with polynomial 0xEDB88320 and all-ones start and final
     * values. The 256-entry table is rebuilt on every call.
     */
    public static long crc32(byte[] input, int offset, int length) {
        long[] table = new long[256];
        long poly = 3988292384L;
        for (int i = 0; i < 256; ++i) {
            long entry = i;
            for (int j = 0; j < 8; ++j) {
                if ((entry & 1L) != 0L) {
                    entry = poly ^ entry >> 1;
                } else {
                    entry >>= 1;
                }
            }
            table[i] = entry;
        }
        long checksum = 4294967295L;
        for (int i = offset; i < length + offset; ++i) {
            checksum = table[(int) (checksum ^ input[i]) & 0xFF] ^ checksum >> 8;
        }
        return checksum ^ 4294967295L;
    }

    public static int getScaledField(int column, int row, ByteTable table) {
        // values rows hold 7 bytes. Column 1 is an event duration in units of 50 ms, so it comes
        // back in ms.
        if (1 == column) {
            return table.values[7 * row + column] * 50;
        }
        return table.values[7 * row + column];
    }

    public static void loadTables(ByteTable table) {
        // Page 27 holds the six tables in a fixed order, objects 0 to 5.
        ParseState pack = getOrLoadPage(27, false, (GameWorld) dakarState.frame);
        table.values = (byte[]) getObject(0, pack);
        table.terrain = (byte[]) getObject(1, pack);
        table.gears = (byte[]) getObject(2, pack);
        table.stats = (byte[]) getObject(3, pack);
        table.consumption = (byte[]) getObject(4, pack);
        table.eventDurations = (byte[]) getObject(5, pack);
    }

    /**
     * Runs from the row's cursor, adding 20 units per length step of each segment: a length field
     * of 3 covers 60 units. Past the last segment, the last segment's type is returned.
     */
    public static int getTerrainAt(int position, int row, Camera track) {
        int column = position >> 10;
        int end = track.surfaceStart[row];
        int index = track.surfaceIndex[row];
        int last = track.terrainEnd[row];
        for (; index < last; index++) {
            byte segment = track.surfaces[row][index];
            end += 20 * (segment & track.surfaceLengthMask);
            if (column < end) {
                return (segment & track.typeMask) >> track.surfaceShift;
            }
        }
        return (track.surfaces[row][track.terrainEnd[row] - 1] & track.typeMask) >> track.surfaceShift;
    }

    /**
     * Returns the distance from position to the start of the next marked segment. With limited
     * set, the search gives up beyond 528 units (540672) and returns the none-ahead value.
     */
    public static int distanceToNextMarker(int position, int row, boolean limited, Camera track) {
        int start = track.markerOrigin[row] << 10;
        int last = track.markerEnd[row] - 1;
        byte[] segments = track.markerSegments[row];
        for (int index = track.markerFirst[row]; index < last; index++) {
            byte segment = segments[index];
            boolean marked = (segment & track.markerMask) >> track.featureShift != 0;
            if (marked) {
                int gap = start - position;
                if (limited && gap > 540672) {
                    break;
                }
                if (position < start) {
                    return gap;
                }
            }
            start += 20 * (segment & track.featureLengthMask) << 10;
        }
        // Builds 0x7fffffff, meaning "none ahead"
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int shifted = result << 8;
            if (i != 0) {
                result = shifted | 0xff;
            } else {
                result = shifted | 0x7f;
            }
        }
        return result;
    }

    public static int getCourseParameter(int index, int section, boolean first, Camera track) {
        byte[] parameters = track.parameters;
        // Each section row holds 6 bytes, two per class for the first and second variant, and
        // section counting starts at 1. A byte of 12 gives 60000.
        int offset = (section - 1) * 6 + 0 + index * 2;
        int variant;
        if (first) {
            variant = 0;
        } else {
            variant = 1;
        }
        return parameters[offset + variant] * 5000;
    }

    /**
     * Unlike getCourseParameter, this uses track.checkpointCount directly as the row, and key 7 maps to
     * byte 0 of that row.
     */
    public static int getCourseSetting(int key, Camera track) {
        return track.parameters[6 * track.checkpointCount + (key - 7)];
    }

    /**
     * Positions past the end take the last segment's marker. With mode 1 the marker is converted
     * through tile property 0.
     */
    public static int getMarkerAt(int position, int row, int mode, Camera track) {
        int column = position >> 10;
        int marker = (track.markerSegments[row][track.markerEnd[row] - 1] & track.markerMask) >> track.featureShift;
        int end = track.markerOrigin[row];
        int index = track.markerFirst[row];
        int last = track.markerEnd[row];
        byte[] segments = track.markerSegments[row];
        for (; index < last; index++) {
            byte segment = segments[index];
            end += 20 * (segment & track.featureLengthMask);
            if (column < end) {
                marker = (segment & track.markerMask) >> track.featureShift;
                break;
            }
        }
        if (mode == 1) {
            return getTileProperty(marker, 0, track);
        }
        return marker;
    }

    /**
     * Walks segment boundaries from the row's cursor and returns the distance to the first one
     * where the terrain differs from the terrain at position.
     */
    public static int distanceToTerrainChange(int position, int row, boolean limited, Camera track) {
        int terrain = getTerrainAt(position, row, track);
        int start = track.surfaceStart[row] << 10;
        int last = track.terrainEnd[row] - 1;
        for (int index = track.surfaceIndex[row]; index < last; index++) {
            int next = start + (20 * (track.surfaces[row][index] & track.surfaceLengthMask) << 10);
            start = next;
            if (limited && next - position > 540672) {
                break;
            }
            if (position < next && terrain != getTerrainAt(next, row, track)) {
                return next - position;
            }
        }
        // Builds 0x7fffffff, meaning "none ahead"
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int shifted = result << 8;
            if (i != 0) {
                result = shifted | 0xff;
            } else {
                result = shifted | 0x7f;
            }
        }
        return result;
    }

    public static int getTileProperty(int tile, int property, Camera track) {
        // markerData holds 6 bytes per tile. Property 3, the frame delay, is scaled by 16.
        byte value = track.markerData[tile * 6 + property];
        int shift;
        if (3 == property) {
            shift = 4;
        } else {
            shift = 0;
        }
        return value << shift;
    }

    /**
     * Takes the first dead slot. When all 12 live, the particle with the shortest life below 1400
     * is replaced, and slot 0 when none is below.
     */
    public static void spawnParticle(int frame, int x, int y, int velocityX, int velocityY, int life, Pool pool) {
        int shortest = 1400;
        int slot = 0;
        for (int index = 0; index < 12; index++) {
            if (pool.slots[index].life <= 0) {
                initParticle(frame, x, y, velocityX, velocityY, life, pool.slots[index]);
                return;
            }
            if (pool.slots[index].life < shortest) {
                shortest = pool.slots[index].life;
                slot = index;
            }
        }
        initParticle(frame, x, y, velocityX, velocityY, life, pool.slots[slot]);
    }

    /**
     * The camera trails the vehicle by a speed-dependent gap, with speed clamped to 68 to 179
     * units. 68 gives 46 units and 179 gives 46 + 92 * 111 / 179 = 103. The result never goes
     * below 0 or past the track length minus 364 units (372736). In state 9, floor pins the camera
     * unless the track end takes over.
     */
    public static int computeViewTop(GameEngine engine, GameState2 stage, int floor) {
        int speedUnits = engine.speed >> 10;
        int clamped = speedUnits;
        if (speedUnits > 179) {
            clamped = 179;
        } else if (speedUnits < 68) {
            clamped = 68;
        }
        int top = engine.distance - (46 + 92 * (clamped - 68) / 179 << 10);
        if (top < 0) {
            top = 0;
        }
        int limit = stage.camera.length;
        int maxTop = limit - 372736;
        boolean above = top > maxTop;
        if (above && 9 != engine.state || above && 9 == engine.state && floor > maxTop >> 10) {
            top = limit - 372736;
        } else if (9 == engine.state) {
            int floorPosition = floor << 10;
            if (floorPosition < top) {
                top = floorPosition;
            }
        }
        return top;
    }

    /**
     * Packs the first visible lane column and the pixel offset into it as offset << 8 | first. x
     * 170 gives rest 50, so first 2, offset 10 and a result of 2562. Near the right edge the last
     * 12 columns show.
     */
    public static int getScrollColumn(Camera track, GameEngine engine) {
        int column = engine.trackX >> 10;
        int columns = track.laneCount;
        int first = 0;
        int offset = 0;
        if (column > 20 * columns - 120) {
            first = columns - 12;
            offset = 0;
        } else if (column > 120) {
            int rest;
            for (rest = column - 120; rest >= 20; rest -= 20) {
                first++;
            }
            offset = rest;
        }
        return offset << 8 | first;
    }

    /**
     * Draws one layer of marker tiles from scene.markerRing, 17 rows per column taken from a
     * 20-row ring starting at ringStart - 1, upwards from the bottom. Animated tiles pick a frame
     * from time and position, and others pick a table-random frame. Drawing stops once x reaches
     * 260.
     */
    public static void drawTiles(SpriteRenderer graphics, int screenX, int screenY, int startColumn, Camera track, int time, int layer, GameState scene) {
        int x = screenX;
        int columns = track.laneCount;
        if (startColumn > 0) {
            startColumn--;
            x -= 20;
        }
        for (int column = startColumn; column < columns; column++) {
            int y = screenY + 20;
            int previous = scene.ringStart - 1;
            if (previous < 0) {
                previous += 20;
            }
            int row = previous;
            for (int step = 0; step < 17; step++) {
                int next = row + 1;
                if (next >= 20) {
                    next -= 20;
                }
                int tile = scene.markerRing[column][row];
                if (tile >= 0 && getTileProperty(tile, 0, track) != 0
                        && (layer == 0 && getTileProperty(tile, 2, track) == 0 || layer == 1 && getTileProperty(tile, 2, track) == 1)) {
                    int firstFrame = getTileProperty(tile, 4, track);
                    if (firstFrame != -1) {
                        int frameCount = getTileProperty(tile, 5, track);
                        int frameDelay = getTileProperty(tile, 3, track);
                        int frame;
                        if (frameDelay != 0) {
                            // The position term staggers the phase of identical tiles so they do
                            // not animate in step.
                            frame = (time + (row << 3) * (column << 2)) / frameDelay % frameCount;
                        } else {
                            frame = randomInRange(0, frameCount - 1, (column + 1) * row, scene.world);
                        }
                        FrameTable sheet = scene.tables[getTileProperty(tile, 1, track)];
                        int index = firstFrame + frame;
                        drawFrame(graphics, sheet, index, x - 20, y - 20, 0, 0, getFrameWidth(index, sheet), getFrameHeight(index, sheet), scene);
                    }
                }
                row = next;
                y -= 20;
            }
            x += 20;
            if (x >= 260) {
                break;
            }
        }
    }

    public static void drawFrame(SpriteRenderer graphics, FrameTable sheet, int frame, int x, int y, int srcX, int srcY, int width, int height, GameState scene) {
        drawFrameWithClip(graphics, sheet, frame, x, y, srcX, srcY, width, height, true, scene);
    }

    /**
     * Each frame has 8 shorts: 0 and 1 are the source origin, 4 and 5 the draw offset.
     * scene.startPoint and scene.endPoint are shared scratch, overwritten by every draw.
     */
    public static void drawFrameWithClip(SpriteRenderer graphics, FrameTable sheet, int frame, int x, int y, int srcX, int srcY, int width, int height, boolean clip, GameState scene) {
        int base = frame << 3;
        Cell image = sheet.image;
        short[] frames = sheet.data;
        short left = (short) (x + frames[base + 4]);
        short top = (short) (y + frames[base + 5]);
        int sourceX = frames[base + 0] + srcX;
        int sourceY = frames[base + 1] + srcY;
        scene.startPoint[0] = left;
        scene.startPoint[1] = top;
        scene.endPoint[0] = (short) width;
        scene.endPoint[1] = (short) height;
        if (clip) {
            // The clip is the play area, x 0 to 240 and y 28 to 292.
            clipRect((short) 0, (short) 28, (short) 240, (short) 264, scene.startPoint, scene.endPoint);
        }
        short clippedX = scene.startPoint[0];
        short clippedY = scene.startPoint[1];
        short clippedWidth = scene.endPoint[0];
        short clippedHeight = scene.endPoint[1];
        if (clip && (clippedX > 240 || clippedY > 292 || clippedX + clippedWidth < 0 || clippedY + clippedHeight < 28)) {
            return;
        }
        drawRegion(image, clippedX, clippedY, (short) (sourceX + (scene.startPoint[0] - left)),
                (short) (sourceY + (scene.startPoint[1] - top)), clippedWidth, clippedHeight, graphics);
    }

    /**
     * Draws the vehicle. The animation for the current event drives the three mixer channels
     * through scene.icon. Below a speed of 256 steering or a big speed change can override the
     * frame: frame 2 for left, frame 5 for right, stats column 7 when accelerating and column 8
     * when braking. A shadow is offset by jump height, and particles are drawn below and above the
     * vehicle.
     */
    public static void drawVehicle(SpriteRenderer graphics, int viewX, int viewY, Pool particles, ByteTable table, GameEngine engine, boolean withParticles, GameState scene) {
        int currentState = engine.event;
        int animation = currentState;
        int animationTime = engine.eventTime;
        int frame = -1;
        int vehicleType = engine.vehicleType;
        scene.startPoint[0] = 0;
        scene.startPoint[1] = 0;
        short[] origin = scene.startPoint;
        setPosition(origin[0], origin[1], scene.effect);
        short[] shadowOrigin = scene.startPoint;
        setPosition(shadowOrigin[0], shadowOrigin[1], scene.nextEffect);
        if (currentState == 2) {
            // In state 2, animation time is rescaled so the whole state duration plays eventDurations[...]
            // * 50 ticks of animation.
            animationTime = table.eventDurations[27 * engine.vehicleType + 2] * 50 * engine.eventTime / engine.eventDuration;
        }
        // A vehicle slowed by terrain without a timed event shows animation 20, timed by slowTime.
        // This happens when it is idle, or when a wobble has run its length.
        if (engine.slowedDown) {
            boolean timed = engine.eventDuration != 0;
            if (!timed && (currentState == 0 || currentState >= 23 && currentState <= 26
                    && engine.eventTime >= table.eventDurations[27 * engine.vehicleType + currentState] * 50)) {
                animation = 20;
                animationTime = engine.slowTime;
            }
        }
        int animatorSpeed = animationTime;
        int sequenceBase = 3 * animation;
        for (int index = 0; index < 3; index++) {
            ToneMixer channel = scene.controls[index];
            channel.keyFrames = scene.points[sequenceBase + index];
            channel.applied = 0;
        }
        scene.icon.elapsed = animatorSpeed;
        scene.icon.running = true;
        scene.icon.onAction(0, 0);
        // The animator runs once for this draw and is then stopped again, so drawing does not
        // advance it.
        AnimationList animator = scene.icon;
        animator.elapsed = 0;
        animator.running = false;
        if (animation == 0 || animation >= 20) {
            if (engine.speed < 262144) {
                if (engine.steering == 1) {
                    frame = 2;
                } else if (engine.steering == 2) {
                    frame = 5;
                } else {
                    int target = engine.targetSpeed >> 10;
                    int current = engine.speed >> 10;
                    int change = target - current;
                    if (change >= 10 && current >= 68) {
                        int value = table.stats[vehicleType * 12 + 7];
                        switch (7) {
                            case 9:
                                value += 128;
                                break;
                            case 10:
                            case 11:
                                value *= 10;
                                break;
                            default:
                                break;
                        }
                        frame = value;
                    } else if (change <= -5) {
                        int value = table.stats[vehicleType * 12 + 8];
                        switch (8) {
                            case 9:
                                value += 128;
                                break;
                            case 10:
                            case 11:
                                value *= 10;
                                break;
                            default:
                                break;
                        }
                        frame = value;
                    }
                }
            }
        }
        short poseX = scene.effect.left;
        short shadowX = scene.nextEffect.left;
        short shadowY = scene.nextEffect.top;
        int x = poseX + (0 + (engine.trackX >> 10) - viewX - 26) + engine.swayX;
        int y = engine.swayY + (292 - (engine.distance - viewY >> 10) - 11 + scene.effect.top);
        int shadowMask = 252;
        if (vehicleType == 2) {
            shadowMask = 252;
        } else if (vehicleType == 1) {
            shadowMask = 8188;
        }
        if (frame == -1) {
            frame = scene.effect.index;
        }
        // Frames whose bit is clear in the mask get the shadow sprite drawn under them
        boolean drawShadow = (shadowMask >> frame & 1) == 0;
        // Height lifts the sprite diagonally, and the shadow moves only once the lift reaches 7
        // pixels.
        int liftX = engine.jumpHeight * 100 / 15 >> 10;
        int liftY = engine.jumpHeight * 100 / 25 >> 10;
        int shadowOffsetX;
        int shadowOffsetY;
        if (liftX >= 7) {
            shadowOffsetX = liftX - 7;
            shadowOffsetY = liftY - 7;
        } else {
            shadowOffsetX = 0;
            shadowOffsetY = 0;
        }
        if (drawShadow) {
            FrameTable sheet = scene.baseTable;
            drawFrame(graphics, sheet, 1, x + shadowX + shadowOffsetX, y + shadowY + shadowOffsetY, 0, 0, getFrameWidth(1, sheet), getFrameHeight(1, sheet), scene);
        }
        if (withParticles) {
            drawParticles(graphics, viewX, viewY, particles, 0, scene);
        }
        FrameTable sheet = scene.baseTable;
        drawFrame(graphics, sheet, frame, x, y, 0, 0, getFrameWidth(frame, sheet), getFrameHeight(frame, sheet), scene);
        if (withParticles) {
            drawParticles(graphics, viewX, viewY, particles, 1, scene);
        }
    }

    /**
     * Layer 0 draws particles with frames below 4, under the vehicle, and layer 1 those with
     * frames 4 and up, over it. The screen y is flipped from the 292 baseline.
     */
    public static void drawParticles(SpriteRenderer graphics, int viewX, int viewY, Pool particles, int layer, GameState scene) {
        for (int index = 0; index < 12; index++) {
            boolean dead = particles.slots[index].life <= 0;
            if (!dead && (layer == 0 && particles.slots[index].frame < 4 || layer == 1 && particles.slots[index].frame >= 4)) {
                FrameTable sheet = scene.primaryTable;
                int frame = particles.slots[index].frame;
                drawFrame(graphics, sheet, frame, 0 + (particles.slots[index].x >> 10) - viewX - 10,
                        292 - (particles.slots[index].y - viewY >> 10) - 10, 0, 0, getFrameWidth(frame, sheet),
                        getFrameHeight(frame, sheet), scene);
            }
        }
    }

    /**
     * Clips against the play area, 0 to 240 in x and 28 to 292 in y, and moves the source origin
     * by the amount cut on the left or top.
     */
    public static void drawImageInView(SpriteRenderer graphics, Cell image, int x, int y, int width, int height, int srcX, int srcY, GameState scene) {
        if (x + width > 240) {
            width = 240 - x;
        } else if (x < 0) {
            srcX = 0 - x + srcX;
            width = width + x - 0;
            x = 0;
        }
        if (y + height > 292) {
            height = 292 - y;
        } else if (y < 28) {
            srcY = 28 - y + srcY;
            height = height + y - 28;
            y = 28;
        }
        drawRegion(image, (short) x, (short) y, (short) srcX, (short) srcY, (short) width, (short) height, graphics);
    }

    /**
     * Pages the map by 640 units, clamped to 0 and to the track length minus one 1280-unit view.
     */
    public static void scrollView(boolean right, Camera track, GameState scene) {
        int step;
        if (right) {
            step = 1;
        } else {
            step = -1;
        }
        scene.mapScroll += 640 * step << 10;
        int viewRight = scene.mapScroll + 1310720;
        if (scene.mapScroll < 0) {
            scene.mapScroll = 0;
        } else if (viewRight > track.length) {
            scene.mapScroll = track.length - 1310720;
        }
    }

    public static void setViewLimit(int value, int max, GameState scene) {
        // A value within 20.0 of max is replaced by max - 19456, which is 19.0 below max.
        if (value <= max - 20480) {
            scene.mode = value;
        } else {
            scene.mode = max - 19456;
        }
    }

    public static boolean isDirectional(int action) {
        // Markers 1, 2 and 3 are the directional ones, which stop the vehicle in applyAction.
        if (1 == action || 2 == action || 3 == action) return true;
        else return false;
    }

    public static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        } else if (value < min) {
            value = min;
        }
        return value;
    }

    public static int clampInRange(int value, int min, int max) {
        if (value > max) {
            value = max;
        } else if (value < min) {
            value = min;
        }
        return value;
    }

    public static boolean recordStoreExists(ByteString storeName) {
        // Opens the store without creating it, so a missing store raises the exception and gives
        // false.
        try {
            RecordStore store = RecordStore.openRecordStore(toJavaString(storeName), false);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public static byte[] accessRecord(ByteString storeName, byte[] input,
                                      int length, boolean write) {
        String name = toJavaString(storeName);
        byte[] output = input;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                // length -1 means the whole array. The store holds only this one record: a saved
                // record is overwritten in place, so a failed write keeps the previous save.
                int size = length == -1 ? input.length : length;
                if (store.getNumRecords() > 0) {
                    store.setRecord(store.getNextRecordID() - 1, input, 0, size);
                } else {
                    store.addRecord(input, 0, size);
                }
            } else {
                // A read returns the most recent record by id. On any failure the input array
                // comes back unchanged.
                output = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (RecordStoreException e) {
        } finally {
            // The store is closed even when the write or the read fails.
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        return output;
    }

    /**
     * Velocities arrive in whole units and are stored in fixed point, while position and life are
     * stored as given.
     */
    public static void initParticle(int frame, int x, int y, int velocityX, int velocityY, int life, Rect particle) {
        particle.frame = frame;
        particle.x = x;
        particle.y = y;
        particle.velocityX = velocityX << 10;
        particle.velocityY = velocityY << 10;
        particle.life = life;
    }

    /**
     * Events pack the type in the high 32 bits and action in the low 32 bits. The mask stops a negative
     * action from sign-extending over the type. While suspended, only type 4 gets through. Type 2
     * suspends, pauses the course and empties the queue before queuing itself.
     */
    public static void queueEvent(int action, int type, Dakar dakar) {
        if (dakar.paused && type != 4) {
            return;
        }
        if (dakar.resumePending) {
            return;
        }
        if (type == 2) {
            dakar.paused = true;
            dakar.wasMuted = getAudioManager().muted;
            AudioPlayerListener listener = getAudioManager();
            listener.muted = true;
            stopChannels(listener);
            synchronized (dakar.eventQueue) {
                dakar.queueSize = 0;
            }
        }
        if (type == 4) {
            dakar.resumePending = true;
        }
        if (type == 0 || type == 1) {
            if (dakar.starting) {
                return;
            }
            // Type 0 is dropped once 5 events wait, leaving the sixth place for type 1. Nothing is
            // queued once 6 wait.
            if (type == 0 && dakar.queueSize >= 5) {
                return;
            }
            if (dakar.queueSize == 6) {
                return;
            }
            // A pending pause is consumed by the next type 0 or 1 event. A type 1 arriving then
            // after a non-zero event type is dropped.
            if (dakar.pausePending) {
                dakar.pausePending = false;
                if (type == 1) {
                    if (dakar.lastEventType != 0) {
                        dakar.lastEventType = type;
                        return;
                    }
                }
            }
        }
        synchronized (dakar.eventQueue) {
            // Type 1 with action -1 packs as 0x00000001FFFFFFFF.
            dakar.eventQueue[dakar.queueSize++] = ((long) type << 32) | (action & 4294967295L);
        }
        dakar.lastEventType = type;
    }

  public int extraValue;
  public int lapTime;
  public boolean collided;

  // Speeds and offsets are fixed-point values with 10 fractional bits.
  public int applyAction(int dt, int action) {
    // Stays -1 unless action 1 or 3 passes affectsVehicle.
    int cornerEffect = -1;
    // Airborne vehicles ignore markers entirely.
    if (jumpHeight != 0){
        return -1;
    }
    if (action == 0){
        return -1;
    }
  
    if (isDirectional(action)) {
      // The product's sign is negative only when laneOffset and sideVelocity point opposite ways.
      if ((this.laneOffset == 0) || ((int) ((long) this.laneOffset * this.sideVelocity >> 10) < 0))
      {
        if (affectsVehicle(action, this)) {
          if (action == 1){ cornerEffect = 5;}
          else if (action == 3){ cornerEffect = 7;
          }
          setGear(0, this);
          int currentSpeed = this.speed;
          // Braking grows with speed squared: speed 51200 (50.0) gives 2560000 / 52 = 49230 per
          // second.
          this.deceleration = ((int) ((long) currentSpeed * currentSpeed >> 10) / 52);
          this.event = 0;
          this.eventTime = 0;
          this.eventDuration = 0;
          
          if (this.laneOffset != 0) {
            // Sets the steer back towards the lane centre so the vehicle gets there within its
            // stopping time, laneOffset / (speed / deceleration in ms). It is used only when it is
            // faster than the current lateral speed.
            int targetHeading = this.laneOffset * -1 / ((int) (((long) this.speed << 10) / this.deceleration) * 1000 >> 10);
            int absHeading = this.sideVelocity < 0 ? -this.sideVelocity : this.sideVelocity;
            int absTarget = targetHeading < 0 ? -targetHeading : targetHeading;
            if (absHeading < absTarget) {
              this.sideVelocity = targetHeading;
            }
          }
          
          // The crash sound plays only for the world's own race session.
          if (((GameWorld) dakarState.frame).saveData == this.race) {
            playSound(8, false, ((GameWorld) dakarState.frame).player);
          }
        }
      } 
      return cornerEffect;
    } else if ((18 == action) || (16 == action)) {
      // Marker 18 adds a 10 s penalty. Marker 16 records the lap time. Both count a lap.
      if (18 == action) {
        this.checkpointEvent = 1;
        this.raceTime += 10000;
      } else  
        {
          this.lapTime = this.raceTime;
          this.checkpointEvent = 2;
        }
        this.lap += 1;
        return cornerEffect;
	}
    else if (20 == action) {
      this.alerted = true;
      return cornerEffect;
    }

    // speedInLimit is 10.0 minus |laneOffset|, so it shrinks as laneOffset grows. Dividing by 10 gives a
    // 1.0-based factor, e.g. laneOffset 5120 gives 512 (0.5).
    int absBias = this.laneOffset < 0 ? -this.laneOffset : this.laneOffset;
    int speedInLimit = 10240 - absBias;
    
    int speedInLimitCoef = speedInLimit / 10;
    // Each action owns 14 consecutive entries in terrain. Offsets 0 and 10 to 13 are read here.
    int terrainFactor = this.data.terrain[(14 * action + 11)];
    if (terrainFactor > 0) {
      // Damage is speed * factor / 100 in whole units plus an extra above 142 units, scaled by the
      // lane coefficient. Speed 100 units, factor 50 and laneOffset 0 give 50 * 1024 = 51200 of
      // condition lost.
      int vectorSpeedBreak = this.speed * terrainFactor / 100 >> 10;
      int vectorSpeedBreak1KmH = this.speed >> 10;

      int delta1 = 142 - vectorSpeedBreak1KmH;
      if (delta1 > 0) delta1 = 0;

      int vectorSpeedBreakLimit100 = delta1 * 20;
      int vectorSpeedBreakLimit = vectorSpeedBreakLimit100 / 100;

      int vectorSpeedDiff = vectorSpeedBreak - vectorSpeedBreakLimit;

      int vectorSpeedBreakCoef = speedInLimitCoef * vectorSpeedDiff;

      int newDamage = this.condition - vectorSpeedBreakCoef;
      setCondition(newDamage, this);
    }
    int startLane = this.lane;

    // Terrain column 0 blocks the lane, so the vehicle is pushed sideways into whichever
    // neighbouring lane is free.
    if (1 == this.data.terrain[(14 * action + 0)]) {
      this.collided = true;

      boolean canMoveLeft = canChangeLane(this.distance + dt, startLane, true, false, this);
      boolean canMoveRight = canChangeLane(this.distance + dt, startLane, false, false, this);
      switch (this.laneChange)
      {
      case 0:
        if ((canMoveLeft) && (canMoveRight))
        {
          // With both sides free, randomShort chooses the side.
          startLaneChange(randomShort((short) 0, (short) 1) == 0, action, this);
        }
        else if (canMoveLeft) { startLaneChange(true, action, this);
        }
        else if (canMoveRight) { startLaneChange(false, action, this);
        }
        else
        {
          // search ever farther rows on both sides until one is free
          int distance = 1;
          // The loop ends only when lane changes. At each distance the higher row is tried
          // before the lower one. The search gives up with -1 beyond camera.laneCount.
          while (this.lane == startLane) {
            if (canChangeLane(this.distance + dt, this.lane + distance, false, false, this)){
              this.lane += distance;
              continue;
            }
            if (canChangeLane(this.distance + dt, this.lane - distance, true, false, this)){
                this.lane -= distance;
            } else {
               distance++; if (distance > this.race.camera.laneCount) { 
                    return -1;
                     }
                   }
                 }
               }
    
        break;
      case 1:
      case 2:
        int rotationDirection = 1 == this.laneChange ? 1 : 0;

        // Heading outward keeps the current direction if that side is free. Heading back to the
        // centre resets the offset and reverses if possible.
        if ((int) ((long) this.laneOffset * this.sideVelocity >> 10) >= 0) {
          boolean canContinue = ((rotationDirection != 0) && (canMoveLeft)) || ((rotationDirection == 0) && (canMoveRight));
          if (canContinue)
            startLaneChange(1 == this.laneChange, action, this);
          else
            startLaneChange(1 != this.laneChange, action, this);
        } else {
          boolean canReverse = ((rotationDirection != 0) && (canMoveRight)) || ((rotationDirection == 0) && (canMoveLeft));
          this.laneOffset = 0;
          if (canReverse)
            startLaneChange(1 != this.laneChange, action, this);
          else {
            startLaneChange(1 == this.laneChange, action, this);
          }
        }
      }

    }

    // Type 12 picks a random event from this marker's row in terrain.
    applyTerrainEvent(12, action, this);

    // Percentage of speed kept. With laneOffset 0, speedInLimitCoef is 1024 and keptPercent equals terrain[12].
    // With |laneOffset| at 10240 the coefficient is 0 and keptPercent is 100, leaving speed unchanged.
    int keptPercent = 100 - (speedInLimitCoef * (100 - this.data.terrain[(14 * action + 12)]) >> 10);
    int keptSpeed = keptPercent * this.speed / 100;

    int startSpeed = this.speed;
    this.speed = keptSpeed;

    // Column 13 is the share of the kept speed that becomes the new target, in percent.
    this.targetSpeed = (this.speed * this.data.terrain[(14 * action + 13)] / 100);

    terrainFactor = this.data.terrain[(14 * action + 10)];
    if (terrainFactor != 0) {
      // Previous eventDuration and event are kept before being overwritten.
      this.queuedEventDuration = this.eventDuration;
      this.queuedEvent = this.event;

      this.event = 2;
      this.jumpSpeed = (startSpeed * terrainFactor / 100);
      // The jump lasts jumpSpeed * 2000 / 50 ms in whole units: jumpSpeed 10240 (10.0) gives
      // 409600 >> 10 = 400 ms.
      this.eventDuration = (this.jumpSpeed * 2000 / 50 >> 10);
      // Caps speed * eventDuration / 1000 at 157696. The cap is turned back into eventDuration, and jumpSpeed
      // is rederived by inverting the *2000/50 scaling.
      if (this.speed * this.eventDuration / 1000 > 157696) {
        this.eventDuration = ((157696 << 10) / this.speed * 1000 >> 10);
        this.jumpSpeed = ((this.eventDuration << 10) * 50 / 2000);
      }
    }

    // Skipped when eventDuration is zero, which avoids dividing by it.
    if (this.eventDuration > 0) {
      // The vehicle changes speed evenly over the event: the rate is |targetSpeed - speed| * 1000
      // / eventDuration per second.
      int accel = (this.targetSpeed - this.speed) * 1000 / this.eventDuration;
      accel = accel < 0 ? -accel : accel;
      this.deceleration = accel;
    }

    return cornerEffect;
  }

}
