public class GameEngine {
    public int attackOffset;
    public int edgeMode;
    public int childCount;
    public int queuedAdjust;
    public int entryCount;
    public static String resourcePath;
    public int baseIndex;
    public int gapWidth;
    public int anchorY;
    public static String[][] stringTable;
    public static Dakar context;
    public int offsetX;
    public int rowIndex;
    public int accumulator2;
    public int cursorSprite;
    public int baseHeight;
    public GameState2 owner;
    public int keyCode;
    public int heading;
    public int accumulator;
    public int base;
    public int peakSpeed;
    public int zoom;
    public int crashCount;
    public boolean active;
    public int altitude;
    public int mode2;
    public int health;
    public int frameTicks;
    public int classId;
    public int adjustX;
    public int boostLevel;
    public int baseY;
    public int bias;
    public int baseOffset;
    public static int[] counters;
    public ByteTable gameData;

    /**
     * Every path, including both early returns, decrements this thread's slot in counters exactly
     * as many times as enterSection was called; keep the two paired when adding or removing
     * either.
     */
    public static void releasePlayer(Channel channel) {
        if (channel.mask == null)
            return;

        enterSection();
        if (!isTargetActive(channel)) {
            enterSection();
            boolean pending = channel.pending;
            counters[threadSlot(Thread.currentThread())]--;
            if (!pending) {
                counters[threadSlot(Thread.currentThread())]--;
                return;
            }
        }
        enterSection();
        // Pending is cleared before the player is closed and realized, so only one release acts on
        // a pending channel.
        channel.pending = false;
        Mask mask = channel.mask;
        enterSection();
        closePlayer(mask);
        realizePlayer(mask);
        counters[threadSlot(Thread.currentThread())]--;
        setTarget(channel.left, channel);
        setTarget(channel.right, channel);
        counters[threadSlot(Thread.currentThread())]--;
        counters[threadSlot(Thread.currentThread())]--;
    }

    public GameEngine(GameState2 owner, int classId) {
        this.owner = owner;
        this.gameData = owner.stats;
        mode = 0;
        this.classId = classId;
        // Fixed point with 10 fractional bits (1024 = 1.0) is used throughout; -1024 is -1.0.
        attackOffset = -1024;
        altitude = -1024;
        edgeMode = 0;
        entryCount = 0;
        lane = 7;
        baseHeight = 10240;
        baseOffset = 0;
        zoom = 0;
        boostLevel = 0;
        baseIndex = -1024;
        speed = 0;
        cursorSprite = 0;
        peakSpeed = 0;
        bias = 0;
        heading = 0;
        crashCount = 0;
        mode2 = 0;
        // 27 means no queued action; a landing only applies keyCode and queuedAdjust when it
        // differs from 27.
        keyCode = 27;
        gapWidth = -1;
        base = 0;
        anchorY = -1;
        childCount = -1;
        // Starts high so any recorded time is lower.
        bestTime = 99999;
        health = 0;
    }

    public int advance(int remaining, Pool pool) {
        switch (mode) {
        case 6: {
            if (isReady()) {
                if (owner.cursor > 0)
                    handleInput(5, true, this);
            }
            break;
        }
        case 9:
            // A stopped vehicle in mode 9 returns at once without consuming any time.
            if (speed == 0) return mode;
            break;
          default:
            break;
        }
        Camera camera = owner.camera;
        int limits[] = new int[11];

        // Each pass runs to the earliest event in limits, applies it, and loops on what is left;
        // limits is filled once per pass and reused.
        while (remaining != 0) {
            boolean restart = false;
            int old_speed = speed;
            int accel = applyThrottle(remaining, this);
            int t = remaining;
            // Average of old and new speed times elapsed time, with /2000 halving the sum and
            // converting per-second speed; e.g. speeds 10240 and 20480 give 15 per unit, 240 over
            // 16.
            int delta = (speed + old_speed) / 2000 * remaining;
            int moved = delta;
            int ofs = baseOffset + delta;

            /* Time until each event within this step; untouched entries stay at the full step */
            for (int i = 0; i < 11; i++)
                limits[i] = remaining;
            if (entryCount != 0) {
                // bias is the lateral offset within the lane in ±10.0 (10240). v is where it lands
                // at the end of the step.
                int v = heading * t + bias;
                if ((v < 0 ? -v : v) >= 10240) {
                    // Only when bias and heading share a sign is the vehicle heading outward, so
                    // only then can it cross into the next lane.
                    if ((int) ((long) bias * heading >> 10) >= 0) {
                        // Time to cover the rest of the lane half-width: (10240 - |bias|) /
                        // heading, kept in fixed point until the final >> 10.
                        int lim = (int) (((long) (10240 - (bias < 0 ? -bias : bias)) << 10) / heading);
                        limits[1] = (lim < 0 ? -lim : lim) >> 10;
                    }
                }
                // The lane change is finished when bias reaches zero or changes sign; the time is
                // |bias / heading|.
                if (v == 0 || bias == 0 || (int) ((long) bias * v >> 10) < 0) {
                    int lim = (int) (((long) bias << 10) / heading);
                    limits[7] = (lim < 0 ? -lim : lim) >> 10;
                }
            }
            // Once throttle brings speed within 1.0 of cursorSprite, the step is cut at the moment
            // it would hit that target.
            if (accel != 0 && (cursorSprite - speed < 0 ? -(cursorSprite - speed) : cursorSprite - speed) <= 1024) {
                int lim = (int) (((long) ((cursorSprite - old_speed) * 1000) << 10) / accel);
                limits[9] = (lim < 0 ? -lim : lim) >> 10;
            }
            int reach = 0;
            if (adjustX == 0 && !isAirborne(this)) {
                int toChange = distanceToChange(baseOffset, lane, true, camera);
                reach = toChange;
                if (delta >= toChange && toChange != 0) {
                    // Solves d = v·t + a·t²/2 for t as 2d / (v + sqrt(v² + 2ad)), the root that
                    // stays finite when accel is zero.
                    limits[10] = (int) (((long) (toChange * 2000) << 10)
                            / (old_speed + isqrtShift(10, (int) ((long) old_speed * old_speed >> 10) + (int) ((long) toChange * accel >> 10) * 2))) >> 10;
                } else if (toChange == 0) {
                    t = 0;
                    limits[10] = -1;
                }
            }
            int adjustAbs = adjustX;
            if (adjustAbs < 0)
                adjustAbs = -adjustAbs;
            // accumulator2 counts time spent in the current action; the action ends when it
            // reaches |adjustX|.
            if (adjustX != 0 && accumulator2 + remaining >= adjustAbs)
                limits[0] = adjustAbs - (adjustAbs >= accumulator2 ? accumulator2 : 0);
            int toTransition = distanceToTransition(baseOffset, lane, true, camera);
            if (delta >= toTransition && toTransition != 0) {
                limits[2] = (int) (((long) (toTransition * 2000) << 10)
                        / (old_speed + isqrtShift(10, (int) ((long) old_speed * old_speed >> 10) + (int) ((long) toTransition * accel >> 10) * 2))) >> 10;
            }
            if (gapWidth >= 0 && gapWidth - t < 0)
                limits[3] = gapWidth;
            if (mode2 == 2) {
                if (accumulator2 * 2 < adjustAbs && (accumulator2 + t) * 2 >= adjustAbs)
                    limits[5] = ((adjustAbs + 1) / 2) - accumulator2;
                if (accumulator2 + t >= adjustAbs)
                    limits[6] = adjustAbs - (adjustAbs >= accumulator2 ? accumulator2 : 0);
            }
            if (1 == mode && baseOffset <= 30720 && ofs > 30720) {
                int gap = 30720 - baseOffset;
                limits[8] = (int) (((long) (gap * 2000) << 10)
                        / (old_speed + isqrtShift(10, (int) ((long) gap * accel >> 10) * 2 + (int) ((long) old_speed * old_speed >> 10)))) >> 10;
            }
            if (9 == mode && speed != 0) {
                int tm = stopPosition(this, owner, owner.values);
                int off = this.gameData.sizes[classId * 12 + 5];
                switch (5) {
                case 9:
                    off += 128;
                    break;
                case 10:
                case 11:
                    off *= 10;
                    break;
                default:
                    break;
                }

                // Addition binds before the shift, so this adds (272 + off) << 10; e.g. off 40
                // puts the threshold 319488 past the stop position.
                int trsh = tm + (264 + off + 8 << 10);
                if (ofs > trsh)
                    limits[4] = t - 1;
            }
            int found = t;
            // Several limits can equal the minimum, so more than one handler below can run on the
            // same pass; their order matters.
            for (int i = 0; i < 11; i++) {
                if (limits[i] < found)
                    found = limits[i];
            }
            if (found < t) {
                t = found;
                int pos = (moved = (speed + old_speed) / 2000 * found) + baseOffset;
                if (accel != 0) {
                    // Throttle was applied for the whole step; speed is reset and reapplied for
                    // only the shortened time.
                    speed = old_speed;
                    applyThrottle(t, this);
                }
                if (found == limits[9]) {
                    int elapsed = t;
                    speed = cursorSprite;
                    if (speed == 0) {
                        mode2 = 0;
                        accumulator2 = 0;
                        adjustX = 0;
                        // Negative so that the += t below leaves accumulator2 at zero at the event
                        // boundary.
                        accumulator2 = -elapsed;
                    }
                }

                /* The current adjustment has run out */
                if (found == limits[0]) {
                    int m = mode2;
                    setState(lookupWeight(pos, lane, owner.camera), 0, this);
                    if (m == mode2) {
                        mode2 = 0;
                        accumulator2 = 0;
                        adjustX = 0;
                        accumulator2 = -t;
                    }
                    restart = true;
                }
                // When the transition falls at the same time, its handler sets moved instead.
                if (found == limits[10] && found != limits[2]) {
                    moved = reach;
                    setState(lookupWeight(baseOffset + reach, lane, owner.camera), 0, this);
                    restart = true;
                }
                /* Lane change has finished */
                if (found == limits[7]) {
                    bias = 0;
                    if (edgeMode != 0 && canMove(pos, lane, 1 == edgeMode, true, this)) {
                        setSpeedPhase(1 == edgeMode, 0, this);
                    } else {
                        int t2 = terrainParam(2, lookupWeight(pos, lane, owner.camera), this.gameData);
                        boolean cont = entryCount == 1;
                        boolean cont2 = t2 > 1 && adjustX == 0;
                        boolean sp = speed >= 10240 && accumulator >= 2 && ((t2 * accumulator > 10));

                        entryCount = 0;
                        distance = 0;
                        if (cont2) {
                            mode2 = 0;
                            accumulator2 = 0;
                            adjustX = 0;
                            if (cont)
                                mode2 = sp ? 25 : 26;
                            else
                                mode2 = sp ? 23 : 24;
                            // Durations hold 27 entries per class, indexed by the new mode2.
                            adjustX = this.gameData.durations[27 * classId + mode2] * 50;
                        }
                    }
                    restart = adjustX == 0;
                }
                /* Crossed into the neighbouring lane */
                if (found == limits[1]) {
                    Camera cam = owner.camera;
                    int oldLane = lane;
                    // entryCount 2 moves to the next lane up, otherwise down.
                    lane = lane + (2 == entryCount ? 1 : -1);
                    // Multiplication binds before the shift, giving ±10240, so bias starts at the
                    // opposite edge of the new lane.
                    bias = (2 == entryCount ? -1 : 1) * 10 << 10;
                    int terrain = lookupWeight(pos, lane, cam);
                    if (adjustX == 0 && lookupWeight(baseOffset, oldLane, cam) != terrain)
                        setState(terrain, 0, this);
                    restart = true;
                }

                /* If we reached the moment to change state */
                if (found == limits[2]) {
                    moved = toTransition;
                    int next = modeForTransition(toTransition, transitionAt(baseOffset + toTransition, lane, 1, camera));
                    if (-1 != next)
                        mode = next;
                }
                /* Landing: apply the queued action or the ground state and throw up dust */
                if (found == limits[6]) {
                    int terrain = lookupWeight(pos, lane, owner.camera);
                    crashCount = 0;
                    zoom = 0;
                    if (27 != keyCode) {
                        mode2 = keyCode;
                        adjustX = queuedAdjust;
                        accumulator2 = 0;
                        keyCode = 27;
                        queuedAdjust = 0;
                    } else {
                        setState(terrain, 0, this);
                    }
                    // Dust is thrown from the four corners: ±v1 across the width, and at the front
                    // and at one length behind.
                    int dx = baseHeight + (offsetX << 10), dy = baseOffset, v7 = crashCount, dis = terrain == 3 ? 3 : 0;
                    int x = this.gameData.sizes[classId * 12 + 5];
                    switch (5) {
                    case 9:
                        x += 128;
                        break;
                    case 10:
                    case 11:
                        x *= 10;
                        break;
                    default:
                        break;
                    }
                    int v1 = this.gameData.sizes[classId * 12 + 6];
                    switch (6) {
                    case 9:
                        v1 += 128;
                        break;
                    case 10:
                    case 11:
                        v1 *= 10;
                        break;
                    default:
                        break;
                    }
                    v1 <<= 10;
                    int v2 = clamp((v7 >> 10) * 103 / 103, 26, 103);
                    spawnInSlot(dis, dx + v1, dy, -v2, v2, 1400, pool);
                    spawnInSlot(dis, dx - v1, dy, v2, v2, 1400, pool);
                    spawnInSlot(dis, dx + v1, dy - (x << 10), -v2, -v2, 1400, pool);
                    spawnInSlot(dis, dx - v1, dy - (x << 10), v2, -v2, 1400, pool);
                    restart = true;
                }

                if (found == limits[8]) {
                    gapWidth = getBufferSize();
                    // Pins the position to exactly 30720 instead of letting it overshoot, then
                    // stops.
                    baseOffset = 30720;
                    adjustGear(0, this);
                    speed = 0;
                }
                if (found == limits[3]) {
                    gapWidth = -1;
                    handleInput(5, true, this);
                    adjustGear(getChannelCount(), this);
                }
                if (found == limits[4]) {
                    adjustGear(0, this);
                    speed = 0;
                }
            }
            if (entryCount == 0) {
                if (distance >= 0)
                    distance += t;
            } else if (limits[1] == remaining && limits[7] == remaining && (found != limits[2] || limits[2] == remaining))
                bias = heading * t + bias;
            accumulator2 += t;
            frameTicks += t;
            remaining -= t;
            if (isSpinning(this)) {
                gapWidth -= t;
            } else {
                updateTargetHeight(this);
                baseOffset += moved;
                if (crashCount != 0) {
                    int v = (accumulator2 << 10) / 1000;
                    // A ballistic arc: v is elapsed seconds, giving crashCount·v - 25·v²; e.g. 500
                    // elapsed gives v 512 and crashCount/2 - 6400.
                    zoom = (int) ((long) crashCount * v >> 10) + (int) ((long) v * v >> 10) * -50 / 2;
                }
            }
            if (restart) {
                recalcLimits(this);
            }

            if (testFlag(mode, 5, owner)) {
                if (moved != 0) {
                    // Consumption holds three entries per class, one per boost level 1 to 3; level
                    // 0 drains nothing.
                    int airLimit = boostLevel == 0 ? 0 : ((gameData.consumption[classId * 3 + (boostLevel - 1)] * 20 << 10) / 1000);
                    setLimit(altitude - airLimit * t / 1000, this);
                    if (adjustX == 0 && altitude <= 0)
                        setMode(3, this);
                }
                if (adjustX == 0 && attackOffset <= 0)
                    setMode(10, this);
            }
            if (10 == mode && speed == 0)
                setMode(4, this);
            if (edgeMode != 0 && entryCount == 0) {
                if (canMove(baseOffset, lane, 1 == edgeMode, true, this))
                    setSpeedPhase(1 == edgeMode, 0, this);
            }

            /* Particle effects for the ground under the vehicle */
            int tm = lookupWeight(baseOffset, lane, owner.camera);
            int v12 = terrainParam(3, tm, gameData) << 10;
            int del = moved, st = t;

            int v8 = baseHeight + (offsetX << 10);
            int v9 = baseOffset;
            int v10 = zoom;
            int v13 = entryCount;
            boolean v14 = attackOffset == 0;

            boolean v5 = active;
            int v3 = this.gameData.sizes[classId * 12 + 5];
            switch (5) {
            case 9:
                v3 += 128;
                break;
            case 10:
            case 11:
                v3 *= 10;
                break;
            default:
                break;
            }
            // Speed gap times this pass's seconds; it builds up in pool.splash until it passes
            // 5.0.
            int v2 = (int) ((long) (peakSpeed - cursorSprite) * ((st << 10) / 1000) >> 10);
            int v4 = this.gameData.sizes[classId * 12 + 6];
            switch (6) {
            case 9:
                v4 += 128;
                break;
            case 10:
            case 11:
                v4 *= 10;
                break;
            default:
                break;
            }
            v4 <<= 10;
            if (!v14) {
                if (v12 > 0 && v10 <= 0) {
                    // Terrains 3, 9 and 11 use particle kind 3; all others use kind 0.
                    int dm = (tm != 3 && tm != 9 && tm != 11) ? 0 : 3;

                    if (v5) {
                        pool.splash += v2;
                    }
                    if (pool.splash > 5120) {
                        pool.splash = 0;
                        int dy = -15, dy2 = 15;
                        // The spray tilts to the side the vehicle is moving towards while changing
                        // lane.
                        if (1 == v13) {
                            dy = dy2 = 36;
                        } else if (2 == v13) {
                            dy = dy2 = -36;
                        }
                        spawnInSlot(dm, (v8 + v4), (v9 - (v3 << 10) / 2), dy, -41, 1400, pool);
                        spawnInSlot(dm, (v8 - v4), (v9 - (v3 << 10) / 2), dy2, -41, 1400, pool);
                    } else if (pool.terrain != tm) {
                        pool.terrain = tm;
                        // Each side waits a random 45 to 75 percent of the terrain interval, so
                        // left and right puffs fall out of step.
                        pool.leftDelay = v12 * randomShort((short) 45, (short) 75) / 100;
                        pool.rightDelay = v12 * randomShort((short) 45, (short) 75) / 100;
                    } else {
                        pool.leftTimer += del;
                        pool.rightTimer += del;
                        if (pool.leftTimer > pool.leftDelay) {
                            pool.leftTimer = 0;
                            if (!v5) {
                                spawnInSlot(dm, (v8 + v4), (v9 - (v3 << 10) / 3), -10, 15, 1400, pool);
                            }
                            pool.leftDelay = v12 * randomShort((short) 45, (short) 75) / 100;
                        }
                        if (pool.rightTimer > pool.rightDelay) {
                            pool.rightTimer = 0;
                            if (!v5) {
                                spawnInSlot(dm, (v8 - v4), (v9 - (v3 << 10) / 3), 10, 15, 1400, pool);
                            }
                            pool.rightDelay = v12 * randomShort((short) 45, (short) 75) / 100;
                        }
                    }
                }
            } else {
                pool.smokeTimer += st;
                if (pool.smokeTimer >= pool.smokeDelay) {
                    pool.smokeTimer = 0;
                    pool.smokeDelay = randomShort((short) 500, (short) 1500);
                    int rise = -v3 / 3;
                    int x = v8 + (randomShort((short) -1, (short) 1) << 10);
                    int y = v9 + (rise + randomShort((short) -1, (short) 1) << 10);
                    spawnInSlot(4, x, y, 0, 0, 1400, pool);
                }
            }

            // health holds the next position at which the sway is jittered again, terrainParam(4)
            // units further on.
            if (health < v9) {
                health = v9 + (terrainParam(4, tm, gameData) << 10);
                int dx = terrainParam(5, tm, gameData), dy = terrainParam(6, tm, gameData);
                if (zoom <= 0) {
                    // A positive offset has only a 40 percent chance of growing by one step, so
                    // the sway drifts back toward zero, within the terrain's ±dx and ±dy.
                    int xxx = ((offsetX > 0) ? 40 : 60);
                    int yyy = ((baseY > 0) ? 40 : 60);
                    xxx = ((randomShort((short) (0), (short) (100)) < xxx) ? 1 : -1);
                    yyy = ((randomShort((short) (0), (short) (100)) < yyy) ? 1 : -1);
                    offsetX = clamp(offsetX + xxx, -dx, dx);
                    baseY = clamp(baseY + yyy, -dy, dy);
                }

            }

            if (active)
                rowIndex += t;
        }
        return mode;
    }

}
