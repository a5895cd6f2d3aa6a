public class GameEngine {
    public int damage;
    public static String logFile;
    public static SpriteRenderer screen;
    public int hitCount;
    public static boolean logPending;
    public int steering;
    public static int logCount;
    public static Object lock;
    public static String logBuffer;
    public int lastCheckpoint;
    public int checkpointCount;
    public int laneChange;
    public static String logUrl;
    public static boolean paused;
    public int deceleration;
    public static String statusText;
    public int startDelay;
    public int nextCheckpoint;
    public boolean finished;
    public static String[][] strings;
    public int lane;
    public int finalTime;
    public static Dakar midlet;
    public int bestTime;
    public int raceTime;
    public int place;
    public int slowTime;
    public int eventTime;
    public int state;
    public boolean retired;
    public int targetSpeed;
    public int screenX;
    public GameState2 race;
    public static boolean firstRun = true;
    public int frame;
    public int sideVelocity;
    public int laneChangeCount;
    public int skidState;
    public static boolean soundEnabled;
    public static int[] keyStates;
    public int maxSpeed;
    public int score;
    public int lap;
    public static int language;
    public int speed;
    public static int frameCounter = 0;
    public int laneChangePhase;
    public boolean slowedDown;
    public int wear;
    public static SceneState ui;
    public static Dakar game;
    public int event;
    public int bonus;
    public int stateTime;
    public int vehicleType;
    public static Resources resources;
    public int eventDuration;
    public int gear;
    public int penalty;
    public static GameCanvas canvas;
    public static int tickLength;
    public static final int BUILD;
    public int laneOffset;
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
        strings = (String[][]) null;
        lock = new Object();
        logPending = false;
    }

    // Moves the speed towards the target speed; values are fixed point with 10 fractional bits.
    public static int updateSpeed(int elapsed, GameEngine vehicle) {
        if (vehicle.speed < vehicle.targetSpeed) {
            int oldSpeed = vehicle.speed;
            // stats holds 12 entries per vehicle type. Index 3 is acceleration per second; for
            // example, 5 over 50 ms adds 5120 * 50 / 1000 = 256.
            int acceleration = vehicle.data.stats[vehicle.vehicleType * 12 + 3];
            vehicle.speed = oldSpeed + (acceleration << 10) * elapsed / 1000;
            if (vehicle.speed > vehicle.targetSpeed) {
                vehicle.speed = vehicle.targetSpeed;
            }
            // Returns the rate applied, not the step, and 0 when already at target.
            return vehicle.data.stats[vehicle.vehicleType * 12 + 3] << 10;
        }
        if (vehicle.speed > vehicle.targetSpeed) {
            vehicle.speed -= vehicle.deceleration * elapsed / 1000;
            if (vehicle.speed < vehicle.targetSpeed) {
                vehicle.speed = vehicle.targetSpeed;
            }
            return vehicle.deceleration;
        }
        return 0;
    }

    public static void updateScreenX(GameEngine vehicle) {
        // Addition binds tighter than the shift: lane centres sit at (10 + 20 * lane) << 10, so
        // lane 0 is at 10240.
        vehicle.screenX = vehicle.laneOffset + (10 + 20 * vehicle.lane << 10);
    }

    public static void reset(int type, GameEngine vehicle) {
        vehicle.state = 0;
        vehicle.stateTime = 0;
        vehicle.vehicleType = type;
        vehicle.laneChange = 0;
        vehicle.lane = 7;
        vehicle.laneChangeCount = 0;
        vehicle.laneChangePhase = 0;
        vehicle.screenX = 10240;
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
        vehicle.frame = 27;
        vehicle.checkpointCount = 0;
        vehicle.slowedDown = false;
        vehicle.slowTime = 0;
        vehicle.raceTime = 0;
        vehicle.startDelay = -1;
        vehicle.skidState = 0;
        vehicle.finished = false;
        vehicle.hitCount = 0;
        vehicle.nextCheckpoint = -1;
        vehicle.lastCheckpoint = -1;
        vehicle.finalTime = 0;
        // 99999 ensures any recorded time is lower.
        vehicle.bestTime = 99999;
        vehicle.retired = false;
        vehicle.bonus = 0;
        vehicle.place = 0;
        vehicle.penalty = 0;
        // Called last, after every field has its starting value.
        vehicle.initialize();
    }

    public static boolean isCountingDown(GameEngine vehicle) {
        // startDelay -1 after reset means no countdown.
        return 1 == vehicle.state && vehicle.startDelay > 0;
    }

    public static boolean canChangeLane(int position, int currentLane, boolean left, boolean checkState, GameEngine vehicle) {
        Camera track = vehicle.race.track;
        if (left && currentLane <= 0 || !left && currentLane >= track.laneCount - 1) {
            return false;
        }
        if (checkState) {
            if (!isActionAllowed(vehicle.state, 3, vehicle.race)) {
                return false;
            }
            if (vehicle.speed < 5120 || vehicle.eventDuration > 0) {
                return false;
            }
        }
        int targetLane = currentLane + (left ? -1 : 1);
        int terrain = terrainAt(position, targetLane, 1, track);
        // The terrain table has 14 bytes per terrain type. A 1 in column 1 blocks entering the
        // lane, and line 189 also checks column 0.
        if (terrain != 0 && vehicle.data.terrain[14 * terrain + 1] == 1) {
            return false;
        }
        int length = vehicle.data.stats[vehicle.vehicleType * 12 + 5];
        // Checks again half the vehicle length behind. For example, a length stat of 4 gives (200
        // << 10) / 100 = 2048, which is 2 units back.
        int rearTerrain = terrainAt(position - (length * 50 << 10) / 100, targetLane, 1, track);
        if (rearTerrain != 0 && vehicle.data.terrain[14 * rearTerrain + 1] == 1) {
            return false;
        }
        int velocity = computeSideVelocity(left, false, vehicle);
        int absVelocity = velocity < 0 ? -velocity : velocity;
        // Lane change duration from the side velocity; the shifts cancel, so it equals 1536000 /
        // (absVelocity * 100). For example, absVelocity 10 gives 1536. travel is then the distance
        // covered at the faster of current and target speed during that time.
        int changeTime = (int) (((long) 1536000 << 10) / (absVelocity * 100)) >> 10;
        int fasterSpeed = vehicle.speed > vehicle.targetSpeed ? vehicle.speed : vehicle.targetSpeed;
        int travel = fasterSpeed * changeTime / 1000;
        int targetAhead = distanceToNextTerrain(position, targetLane, true, track);
        if (checkState && travel >= targetAhead) {
            int next = terrainAt(position + targetAhead, targetLane, 1, track);
            if (vehicle.data.terrain[14 * next + 0] == 1 || vehicle.data.terrain[14 * next + 1] == 1) {
                return false;
            }
        }
        if (vehicle.gear == 0) {
            int minTime = (int) (((long) 20480 << 10) / absVelocity) >> 10;
            int difference = 5120 - vehicle.speed;
            if (difference < 0) {
                difference = -difference;
            }
            // Time to move between 5120 and the current speed at the deceleration rate; in gear 0
            // the change is refused if that is shorter than minTime (20480 / absVelocity, for
            // example 1024 at velocity 20).
            if ((int) (((long) difference << 10) / vehicle.deceleration) * 1000 >> 10 < minTime) {
                return false;
            }
        }
        int currentAhead = distanceToNextTerrain(position, currentLane, true, track);
        if (travel >= currentAhead) {
            int next = terrainAt(position + currentAhead, currentLane, 1, track);
            if (isHazard(next) && affectsVehicle(next, vehicle)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSkidding(GameEngine vehicle) {
        return 2 == vehicle.skidState || 1 == vehicle.skidState;
    }

    public static void setState(int newState, GameEngine vehicle) {
        // stateTime resets only on an actual change, but the entry actions below run every call.
        if (newState != vehicle.state) {
            vehicle.stateTime = 0;
        }
        vehicle.state = newState;
        switch (newState) {
            case 1:
                // Entering state 1 shifts up once and then zeroes speed.
                handleInput(0, false, vehicle);
                vehicle.speed = 0;
                break;
            case 3:
                setGear(0, vehicle);
                vehicle.raceTime += 10000;
                break;
            case 4:
                vehicle.raceTime = vehicle.race.elapsedTime
                        + finishTimeAdjustment(vehicle.vehicleType, vehicle.race.track.finishDistance, false, vehicle.race.track)
                        - vehicle.raceTime + vehicle.raceTime;
                vehicle.finalTime = vehicle.raceTime;
                onFinish(vehicle.race);
                break;
            case 10:
                setGear(0, vehicle);
                break;
            default:
                break;
        }
    }

    public static void applyTerrainEvent(int type, int terrain, GameEngine vehicle) {
        if (12 != type) {
            int newEvent = terrainValue(0, type, vehicle.data);
            // Terrain events only take effect while in a gear other than 0.
            if (newEvent != 0 && vehicle.gear != 0) {
                vehicle.event = newEvent;
                vehicle.eventTime = 0;
                vehicle.eventDuration = terrainValue(1, type, vehicle.data);
            }
        } else {
            // Column 2 holds the number of event choices starting at column 3. Above 63488 (62
            // units), column 6 holds the count of those starting at column 7.
            int column = 3;
            byte count = vehicle.data.terrain[14 * terrain + 2];
            if (vehicle.speed > 63488) {
                column = 7;
                count = vehicle.data.terrain[14 * terrain + 6];
            }
            if (count > 0) {
                if (count > 1) {
                    column += random((short) 0, (short) (count - 1));
                }
                vehicle.event = vehicle.data.terrain[14 * terrain + column];
                vehicle.eventTime = 0;
                // eventDurations has 27 entries per vehicle type, scaled by 50.
                vehicle.eventDuration = vehicle.data.eventDurations[27 * vehicle.vehicleType + vehicle.event] * 50;
            }
        }
        // While changing lane to the left, events 4, 7 and 9 are replaced by 3, 6 and 8. Otherwise
        // events 13 and 17 may be lowered by random(0, 1).
        if (vehicle.laneChange == 1) {
            if (vehicle.event == 4) {
                vehicle.event = 3;
            } else if (vehicle.event == 7) {
                vehicle.event = 6;
            } else if (vehicle.event == 9) {
                vehicle.event = 8;
            }
        } else if (vehicle.event == 13) {
            vehicle.event = 13 - random((short) 0, (short) 1);
        } else if (vehicle.event == 17) {
            vehicle.event = 17 - random((short) 0, (short) 1);
        } else if (vehicle.event == 5) {}
    }

    public static void startLaneChange(boolean left, int pushed, GameEngine vehicle) {
        if (vehicle.laneChange == 0) {
            vehicle.laneChangeCount = 1;
            vehicle.laneChangePhase = -1;
        } else {
            vehicle.laneChangeCount++;
        }
        vehicle.sideVelocity = computeSideVelocity(left, pushed != 0, vehicle);
        vehicle.laneChange = left ? 1 : 2;
        if (pushed != 0) {
            // Push distance grows with speed over the top gear value, with a 4096 (4 unit)
            // minimum.
            int shift = vehicle.speed * 12 / (vehicle.data.gears[vehicle.vehicleType * 4 + 3] * 4 - 5) + 4096;
            int offset = vehicle.laneOffset > shift ? vehicle.laneOffset : shift;
            if (offset >= 10240) {
                // Pushed past the middle between lanes: move into the next lane
                vehicle.lane += left ? -1 : 1;
                // Lanes are 20480 (20 units) apart. For example, an offset of 12288 moves one lane
                // over and leaves 8192 on the far side of the new lane centre.
                int rest = offset - 20480;
                if (rest < 0) {
                    rest = -rest;
                }
                vehicle.laneOffset = rest * (left ? 1 : -1);
            } else {
                vehicle.laneOffset = offset * (left ? -1 : 1);
            }
            if (vehicle.eventDuration == 0) {
                updateTargetSpeed(vehicle);
            }
        } else {
            // (±1 << 10) / 1000 is ±1, only a nudge off the lane centre in the chosen direction.
            vehicle.laneOffset = ((left ? -1 : 1) << 10) / 1000;
        }
        vehicle.event = 0;
        vehicle.eventTime = 0;
        vehicle.eventDuration = 0;
    }

    public static boolean isCrashed(GameEngine vehicle) {
        return 5 == vehicle.state || 7 == vehicle.state || 8 == vehicle.state;
    }

    public static void updateTargetSpeed(GameEngine vehicle) {
        int available = vehicle.data.stats[vehicle.vehicleType * 12 + 0] - (vehicle.damage >> 10);
        int power = vehicle.data.stats[vehicle.vehicleType * 12 + 1];
        int limit = power;
        if (available < power) {
            limit = available;
        }
        int scaled = limit * 20 << 10;
        int fullPower = vehicle.data.stats[vehicle.vehicleType * 12 + 1];
        // Fixed point with 10 fractional bits; limit is the lower of power and remaining health.
        // For example, with limit equal to power, the term is 20480 / 100 = 204, so each gear unit
        // yields 1024 - 204 = 820.
        vehicle.maxSpeed = scaled / (100 * fullPower) * -(vehicle.data.gears[vehicle.gear + vehicle.vehicleType * 4] * 4)
                + (vehicle.data.gears[vehicle.gear + vehicle.vehicleType * 4] * 4 << 10);
        // Terrain slowdown in percent, capped at 100. It only lowers the target once maxSpeed
        // exceeds 108 units.
        int percent = 100 - terrainValue(2, terrainTypeAt(vehicle.distance, vehicle.lane, vehicle.race.track), vehicle.data)
                * ((vehicle.maxSpeed >> 10) - 108) / 20;
        if (100 < percent) {
            percent = 100;
        }
        if (vehicle.laneChange != 0) {
            vehicle.maxSpeed = vehicle.maxSpeed * 80 / 100;
        }
        // maxSpeed is divided by 100 first, so its remainder is dropped before scaling.
        vehicle.targetSpeed = vehicle.maxSpeed / 100 * percent;
        // Counts as slowed when the gap exceeds 51 units. slowTime restarts only on the transition
        // into the slowed state.
        boolean slowed = vehicle.maxSpeed - vehicle.targetSpeed >> 10 > 51;
        if (!vehicle.slowedDown && slowed) {
            vehicle.slowTime = 0;
        }
        vehicle.slowedDown = slowed;
        if (vehicle.gear != 0) {
            // While in any gear, the target is never below 5120 (5 units), the same speed
            // canChangeLane requires.
            if (vehicle.targetSpeed < 5120) {
                vehicle.targetSpeed = 5120;
            }
        }
        // Deceleration is set to the same magnitude as acceleration.
        vehicle.deceleration = vehicle.data.stats[vehicle.vehicleType * 12 + 3] << 10;
    }

    public static int computeSideVelocity(boolean left, boolean initial, GameEngine vehicle) {
        int velocity;
        if (initial) {
            // For example, a stat of 4 gives 20480 / 40 = 512.
            velocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 10] * 10);
        } else {
            int minVelocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 11] * 10);
            int maxVelocity = 20480 / (vehicle.data.stats[vehicle.vehicleType * 12 + 10] * 10);
            int gearFactor = vehicle.data.gears[vehicle.vehicleType * 4 + 3] * 4 - 5;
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

    public static void setDamage(int value, GameEngine vehicle) {
        if (vehicle.race.damageLocked) {
            // While locked, only increases are accepted; negative values become 0.
            if (!(value > vehicle.damage)) {
                return;
            }
        }
        if (value < 0) {
            vehicle.damage = 0;
        } else {
            vehicle.damage = value;
        }
    }

    public static boolean affectsVehicle(int terrain, GameEngine vehicle) {
        // Terrain 3 stops mattering only when damage equals exactly the maximum (stats index 0,
        // shifted to fixed point). Other terrains matter only while damage is above 0.
        if (3 == terrain) {
            if (vehicle.damage == vehicle.data.stats[vehicle.vehicleType * 12 + 0] << 10) {
                return false;
            }
        }
        if (3 != terrain) {
            if (vehicle.damage <= 0) {
                return false;
            }
        }
        return true;
    }

    public static void handleInput(int action, boolean fromPlayer, GameEngine vehicle) {
        switch (action) {
            case 0:
                if (vehicle.gear < 3 && (!fromPlayer || isActionAllowed(vehicle.state, 4, vehicle.race))) {
                    vehicle.gear++;
                    updateTargetSpeed(vehicle);
                }
                break;
            case 1:
                // Player input can shift down only to gear 1; internal calls can reach 0.
                if (fromPlayer && vehicle.gear > 1 && isActionAllowed(vehicle.state, 4, vehicle.race) || !fromPlayer && vehicle.gear > 0) {
                    vehicle.gear--;
                    updateTargetSpeed(vehicle);
                }
                break;
            case 2:
            case 3:
                {
                    boolean left = action == 2;
                    // Repeating the direction of a lane change already in progress is ignored. The
                    // opposite direction reverses sideVelocity in place.
                    if (2 == action && 1 == vehicle.laneChange || 3 == action && 2 == vehicle.laneChange) {
                        return;
                    }
                    if (canChangeLane(vehicle.distance, vehicle.lane, left, true, vehicle)) {
                        if (vehicle.laneChange == 0) {
                            startLaneChange(left, 0, vehicle);
                        } else {
                            vehicle.laneChange = left ? 1 : 2;
                            vehicle.sideVelocity *= -1;
                            vehicle.laneChangeCount = 1;
                        }
                    }
                    // Steering is recorded even when the lane change is refused.
                    vehicle.steering = left ? 1 : 2;
                    break;
                }
            case 4:
                vehicle.steering = 0;
                break;
            case 5:
                if (fromPlayer && vehicle.isPlayer()) {
                    if (vehicle.race.lives <= 0) {
                        setState(6, vehicle);
                        break;
                    }
                }
                // Restart shifts up one gear without the permission check, then applies the
                // terrain under the vehicle.
                handleInput(0, false, vehicle);
                setState(2, vehicle);
                applyTerrainEvent(terrainTypeAt(vehicle.distance, vehicle.lane, vehicle.race.track), 0, vehicle);
                break;
            default:
                break;
        }
    }

    public static void setWear(int value, GameEngine vehicle) {
        if (vehicle.race.wearLocked) {
            // While locked, only increases are accepted; negative values become 0.
            if (!(value > vehicle.wear)) {
                return;
            }
        }
        if (value < 0) {
            vehicle.wear = 0;
        } else {
            vehicle.wear = value;
        }
    }

    public static void setGear(int target, GameEngine vehicle) {
        int direction = target > vehicle.gear ? 0 : 1;
        // target must lie within 0..3; handleInput never moves the gear past those bounds, so any
        // other target never ends the loop.
        while (vehicle.gear != target) {
            handleInput(direction, false, vehicle);
        }
    }

    // Sends leave events up the old focus chain and enter events down the new one
    public static void notifyFocusPath(Element from, Element to, int depthDifference) {
        if (from == to) {
            return;
        }
        int remaining = depthDifference;
        Element entered = null;
        if (depthDifference <= 0) {
            Element left = from;
            dispatchEvent(left, -128, 0, left);
            from = from.parent;
            remaining = depthDifference + 1;
        }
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

    public static void setFocus(Element node, Game owner) {
        Element target = node.focusTarget();
        Element previous = owner.focused;
        owner.focused = target;
        Element cursor = target;
        int newDepth = 0;
        // Depths count the node itself, so a root has depth 1. previous must not be null.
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
        if (owner.active != active) {
            owner.active = active;
            if (active) {
                // A key still held is released before onShow.
                if (owner.heldKey != 0) {
                    handleKey(owner.heldKey, true, owner);
                }
                owner.onShow();
            } else {
                owner.onHide();
            }
        }
    }

    public static byte languageIndex(String code, Game owner) {
        code = code.toLowerCase();
        int indexOf = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi").indexOf(code);
        if (indexOf == -1) {
            return 1;
        }
        // Codes are three characters apart. For example, "fr" is found at 6 and gives 5; unknown
        // codes give 1.
        return (byte) (3 + indexOf / 3);
    }

    public static void handleKey(byte key, boolean released, Game owner) {
        byte mapped = key;
        // The mapped key is only dispatched; held-key tracking uses the raw key.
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
            // In strict mode, the new press is dropped after releasing the held key.
            if (!owner.strictKeys) {
                handleKey(key, false, owner);
            }
        } else {
            owner.heldKey = key;
            owner.repeatTime = Integer.MAX_VALUE;
            dispatchEvent(focused, -121, mapped, focused);
            // The second press event is skipped if the first handler moved focus.
            if (owner.focused == focused) {
                dispatchEvent(focused, -120, mapped, focused);
            }
        }
    }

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
            // '0' to '9' map to 1..10, '*' to 11 and '#' to 12. Unlisted codes give 0.
            return (byte) (keyCode - 48 + 1);
        }
        return 0;
    }

    public static void setPosition(short x, short y, Element node) {
        invalidate(node);
        node.x = x;
        node.y = y;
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
            node.visible = visible;
            node.onVisibilityChanged();
            invalidate(node);
        }
    }

    public static void setCenter(short centerX, short centerY, Element node) {
        invalidate(node);
        // Integer halving. For example, width 11 centred at 50 gives x = 45.
        node.x = (short) (centerX - node.width / 2);
        node.y = (short) (centerY - node.height / 2);
        node.layout();
        invalidate(node);
    }

    public static short absoluteX(Element node) {
        Container parent = node.parent;
        if (parent != null) {
            // Subtracts each ancestor's scroll offset and truncates the result to short.
            return (short) (node.x + absoluteX(parent) - parent.scrollX);
        }
        return node.x;
    }

    // Offers the event to the target and then to each of its ancestors until one consumes it
    public static void dispatchEvent(Element source, int eventId, int param, Element target) {
        Element current = target;
        do {
            // Each level may intercept before handling, and the first true stops propagation.
            if (current.interceptEvent(source, eventId, param)) {
                return;
            }
            if (current.handleEvent(source, eventId, param)) {
                return;
            }
        } while ((current = current.parent) != null);
    }

    public static boolean isAttached(Element node) {
        Element cursor = node;
        Element top;
        do {
            top = cursor;
        } while ((cursor = cursor.parent) != null);
        // True only when the topmost ancestor is the UI root.
        return top == ui.root;
    }

    public static void invalidate(Element node) {
        // Marks the whole root dirty whatever node is passed.
        ui.root.dirty = true;
    }

    public static void readNode(ParseState stream, Element node) {
        node.x = readShort(stream);
        node.y = readShort(stream);
        node.width = readShort(stream);
        node.height = readShort(stream);
        // Only the low bit of the flag byte is read. Field order is x, y, width, height, then
        // flags.
        node.visible = (readByte(stream.input) & 1) != 0;
    }
}
