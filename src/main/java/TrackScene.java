// Game track screen: scrolling track view, minimap and race HUD.
public class TrackScene extends Unit {

    /**
     * Layout object 4. onTick writes the primary message into it and shows it through widgets[1].
     */
    public Layer primaryLabel;

    /**
     * Layout object 70. onTick shows texts[14] here for a penalty of 600 or less, and penalty /
     * 600 as a number above that, inside widgets[6].
     */
    public Layer penaltyLabel;

    /**
     * Layout object 5. It holds the secondary message, which onTick shows through widgets[10].
     */
    public Layer secondaryLabel;

    /**
     * Holds 31 strings from resources 37 to 67. onTick rewrites slots 0, 3, 5 and 29 with built
     * text.
     */
    public ByteString[] texts;

    /**
     * Starts as the same engine as session.engine, because the constructor takes it from the
     * session. onTick reads its state, eventDuration, collided and alerted fields on every update,
     * and onCode sends input to it.
     */
    public GameEngine playerVehicle;

    /**
     * Time from onTick calls that no update has used yet. An update runs only once this reaches
     * 50. It uses at most 200 of it and then sets the field back to 0.
     */
    public int pendingTime;

    public boolean suspended;

    /**
     * Layout object 74. At the finish it shows texts[6] or the built text for a race slower than
     * the record.
     */
    public Layer verdictLabel;

    /**
     * Bit n asks paint to paint widgets[n] over the scene. onTick ORs bits in, and paint replaces
     * the whole mask at the end of each frame, so a bit that only onTick sets lasts for one paint.
     */
    public int dirtyFlags;

    public ColoredElement[] gearSlots;

    /**
     * Time left before message widgets 1, 10 and 12 are hidden. 0 means no countdown is running. A
     * new lap or event message sets 2500, and 1 makes the widgets hide on the next update.
     */
    public int messageTimer;

    public int spawnIndex;

    /**
     * Layout object 7. onTick shows it through widgets[12], the same widget as tertiaryLabel.
     */
    public Layer quaternaryLabel;

    public int pendingMode;

    /**
     * Layout object 29.
     */
    public Layer rankLabel;

    /**
     * Switches the scene into its end mode. onKey ignores keys, onCode only scrolls the minimap,
     * onTick stops adding time, and paint draws the minimap instead of the track.
     */
    public boolean finished;

    /**
     * Five short arrays taken from layout objects 30 to 34 by bind.
     */
    public short[][] colors;

    /**
     * Layout objects 22 to 24. onTick resizes gauges[2] and sets its level as the water or
     * condition gauge.
     */
    public ColoredElement[] gauges;

    /**
     * Layout object 3. It shows texts[statusText], and onTick rewrites it only when the chosen
     * index changes.
     */
    public Layer statusLabel;

    public int frameCount;

    /**
     * Layout object 73. At the finish it holds the formatted stored record for this stage and
     * vehicle type.
     */
    public Layer recordLabel;

    /**
     * Holds the 20-row tile ring, the loaded tile art and colours, and the minimap data. acquire
     * loads its packs, reset builds the ring and the marker list, onTick scrolls the ring, paint
     * draws from it, and release drops it again.
     */
    public GameState trackView;

    /**
     * Layout object 28.
     */
    public Effect gearMarker;

    /**
     * Index into texts of what statusLabel shows now. onTick compares it with the animation index
     * chosen each update, so setText and setVisible run only when the index changes.
     */
    public int statusText;

    /**
     * Set by onTick. paint draws nothing until it is true.
     */
    public boolean refreshed;

    /**
     * Set to 1500 when the player's alerted flag is found set. Set to 0 when state 4 settles with
     * no event and no message counting down.
     */
    public int flashTimer;

    /**
     * Filled from resources 8 to 21. paint paints widgets[n] when bit n of dirtyFlags is set.
     */
    public Container[] widgets = new Container[14];

    /**
     * Layout object 6. onTick shows it through widgets[12].
     */
    public Layer tertiaryLabel;

    /**
     * The world's saveData, taken at construction. It holds the player and rival engines, the
     * camera that reset builds, the particle pool, the stat tables, the records and the race
     * clock.
     */
    public GameState2 session;

    /**
     * Layout object 72. It shows the formatted race time at the finish.
     */
    public Layer raceTimeLabel;

    public int blinkTimer;

    public boolean blinkOn;

    public int highlightTimer;

    public int shownGear;

    public boolean layoutReset;

    public TrackScene(GameWorld world, int id, int param) {
        super(world, id, param);
        this.gauges = new ColoredElement[3];
        this.gearSlots = new ColoredElement[3];
        this.colors = new short[5][];
        this.texts = new ByteString[31];
        this.session = GameEngine.currentWorld.saveData;
        // The player engine is taken from the session, so playerVehicle and session.engine start
        // as one object and both names reach the same racer.
        this.playerVehicle = this.session.engine;
        // The view starts empty. acquire stores its pack references, and reset builds the ring and
        // the lookup tables from them.
        this.trackView = new GameState();
        // Bit n of dirtyFlags makes paint paint widgets[n]. 5247 is 0x147f, which selects widgets
        // 0 to 6, 10 and 12.
        this.dirtyFlags = 5247;
        // 27 lies outside the texts onTick picks (20 to 24), so the first status text always
        // applies.
        this.statusText = 27;
    }

    /**
     * Ignored after the finish. Keys 5, 7, 13 and 14 send action 4 on release, while onCode
     * maps them to actions 2 and 3.
     */
    public void onKey(byte key) {
        if (finished) {
            return;
        }
        switch (key) {
            case 5:
            case 7:
            case 13:
            case 14:
                GameEngine.handleInput(4, true, session.engine);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the race forward by elapsed time. Each call adds delta to pendingTime. Once that
     * reaches 50 and the layout is ready, one update runs with a step of at most 200: particles
     * move, the player advances, lane runs and the finish are checked, water or condition refills,
     * the rival moves or spawns, the tile ring scrolls, and the HUD widgets and message texts are
     * set. Last, the status label switches if the chosen animation index changed.
     */
    public void onTick(int now, int delta) {
        // -1 means no status change. It stays -1 when no update runs and the scene is neither
        // finished nor interrupted.
        int nextAnim = -1;
        int playerState = this.playerVehicle.state;
        // After the finish or an interruption, the status picks text 21 for a player in state 0
        // and 22 otherwise, and delta becomes 0 so no new time is added. An interruption also
        // resets the layout, clears the flag and sets refreshed, so paint can draw at once.
        if (finished || world.interrupted) {
            int pauseAnim;
            if (playerState == 0) {
                pauseAnim = 21;
            } else {
                pauseAnim = 22;
            }
            nextAnim = pauseAnim;
            if (!finished) {
                GameEngine.resetLayout(this);
                world.interrupted = false;
                refreshed = true;
            }
            delta = 0;
        }
        this.pendingTime += delta;
        // Updates run in chunks. With deltas of 20, the first two calls only add time, and the
        // third, at 60, runs one update. While the layout is not ready, the return keeps
        // pendingTime, so that time waits for a later call.
        if (this.pendingTime >= 50) {
            if (!this.layout.ready) {
                return;
            }
            int ticks = this.pendingTime;
            // The step is capped at 200. A pause of 350 still advances the race by only 200, and
            // the rest is dropped when pendingTime is cleared at the end.
            int step = 200;
            if (ticks < 200) {
                step = ticks;
            }
            // hudStep, raceStep and particleStep all hold this same capped step, so the HUD, the
            // race and the particles move by one amount.
            int hudStep = step;
            GameState2 state = session;
            int raceStep = step;
            int millis = (int) System.currentTimeMillis();
            // The shared random seed is set from the system clock on every update.
            GameEngine.dakarState.seed = millis;
            // The player's state and distance before advance. The state decides below whether
            // spawnCount restarts, and the distance helps set the view offset at the finish.
            int previousState = state.engine.state;
            int previousDistance = state.engine.distance;
            Pool pool = state.particles;
            Pool particlePool = state.particles;
            int particleStep = step;
            // Each of the 12 pool slots is a particle with some life left. Live ones gain speed,
            // move and lose life by the step. A slot with life 0 or less is skipped.
            for (int p = 0; p < 12; p++) {
                Rect particle = particlePool.slots[p];
                int expired;
                if (particle.life <= 0) {
                    expired = 1;
                } else {
                    expired = 0;
                }
                if (expired == 0) {
                    if (particle.frame != 3) {
                        // Speeds rise by a fixed amount per step, except in frame 3. With a step
                        // of 50, velocityY gains (1300 << 10) / 1000 = 1331 and velocityX gains
                        // (500 << 10) / 1000 = 512. Positions then move by velocity times step /
                        // 1000.
                        particle.velocityY += (26 * particleStep << 10) / 1000;
                        particle.velocityX += (10 * particleStep << 10) / 1000;
                    }
                    particle.y += particle.velocityY * particleStep / 1000;
                    particle.x += particle.velocityX * particleStep / 1000;
                    particle.life -= particleStep;
                    // The else-if chain allows at most one phase change per update. A phase 0
                    // particle that falls below 1050 becomes phase 1 now and phase 2 on the next
                    // onTick.
                    if (particle.frame == 1 && particle.life < 1050) {
                        particle.frame = 2;
                    } else if (particle.frame == 0 && particle.life < 1260) {
                        particle.frame = 1;
                    } else if (particle.frame == 4 && particle.life < 1050) {
                        particle.frame = 5;
                    }
                }
            }
            // advance is given the step and the particle pool. Its returned state is what the rest
            // of this update works with.
            int newState = state.engine.advance(raceStep, pool);
            int distanceNow = state.engine.distance;
            // position is the view top in the same << 10 scale as distance. The lane runs, the
            // rival distance checks and the rival's spawn point all use it.
            int position = GameEngine.computeViewTop(state.engine, state, state.viewOffset);
            Camera camera = state.camera;
            // For each lane, the camera's current surface run moves forward until its end reaches
            // the view. With surfaceStart 100 and a run length of 3 the end is 160. At a position
            // of 170 units the index moves on and surfaceStart becomes 160, then the next run is
            // tested the same way.
            for (int lane = 0; lane < camera.laneCount; lane++) {
                for (int start = camera.surfaceStart[lane]
                        + 20 * (camera.surfaces[lane][camera.surfaceIndex[lane]] & camera.surfaceLengthMask);
                        start < position >> 10; start = camera.surfaceStart[lane]
                        + 20 * (camera.surfaces[lane][camera.surfaceIndex[lane]] & camera.surfaceLengthMask)) {
                    camera.surfaceIndex[lane]++;
                    camera.surfaceStart[lane] = start;
                }
            }
            // The finish is reached in one of two ways: a checkpoint event on the last lap, where
            // lap equals checkpointCount, or passing the last checkpoint distance. reset stores
            // that distance in whole units, hence the shift by 10. When advance has already
            // returned 9, both tests are skipped.
            checkFinish: {
                if (9 != newState) {
                    reachedEnd: {
                        if (GameEngine.hasCheckpointEvent(state.engine)) {
                            int lastLap;
                            if (state.engine.lap == state.camera.checkpointCount) {
                                lastLap = 1;
                            } else {
                                lastLap = 0;
                            }
                            if (lastLap != 0) {
                                break reachedEnd;
                            }
                        }
                        int pastLine;
                        if (state.engine.distance >= state.camera.checkpointDistance[state.camera.checkpointCount - 1] << 10) {
                            pastLine = 1;
                        } else {
                            pastLine = 0;
                        }
                        if (pastLine == 0) {
                            break checkFinish;
                        }
                    }
                    // The finish time is projected between the two checkpoint bounds by
                    // finishLevel. With bounds 60000 and 90000 and a decoded divisor of 6,
                    // finishLevel 3 gives 60000 + ((30000 << 10) / 4 * 2 >> 10) = 75000. finishLevel
                    // 1 gives the low bound and finishLevel divisor - 1 the high one. The decoded
                    // divisor must not be 2, and high minus low must stay under 2097152 so the
                    // shifted span fits an int.
                    if (state.finishFixed) {
                        int vehicle = state.engine.vehicleType;
                        int lowBound = GameEngine.getCourseParameter(vehicle, state.engine.lap, true, state.camera);
                        int span = GameEngine.getCourseParameter(vehicle, state.engine.lap, false, state.camera) - lowBound << 10;
                        // The stats table holds 12 bytes per vehicle type, so vehicle type 2 reads
                        // slot 9 at index 33.
                        int divisor = state.tables.stats[state.engine.vehicleType * 12 + 9];
                        // stat decoding: slot 9 is stored minus 128, slots 10 and 11 are stored divided by 10
                        switch (9) {
                            case 9:
                                divisor += 128;
                                break;
                            case 10:
                            case 11:
                                divisor *= 10;
                                break;
                            default:
                                break;
                        }
                        state.engine.raceTime = lowBound + (span / (divisor - 2) * (state.finishLevel - 1) >> 10);
                    }
                    // On finishing, the player is put in gear 1 and state 9. newState is set to 9
                    // so the rival and HUD checks below already see the finish in this update.
                    GameEngine.setGear(1, state.engine);
                    GameEngine.setState(9, state.engine);
                    newState = 9;
                    // The view is centred on the middle of this step's movement, 10 units back.
                    // Moving from 100 to 110 units gives (102400 + 112640) / 2 >> 10 = 105, so
                    // viewOffset becomes 95.
                    state.viewOffset = ((previousDistance + distanceNow) / 2 >> 10) - 10;
                    GameEngine.endStage(state);
                }
            }
            boolean boostOk = true;
            // States 5 and 8 draw on water (stat slot 2) and state 7 on condition (slot 0). The limit
            // comes from the shared config table and the rate from the racer's per-vehicle stats.
            // A false result keeps the rival timer from counting down this step.
            switch (newState) {
                case 5:
                case 8:
                    {
                        int water = state.engine.water;
                        int waterMax = state.tables.stats[2];
                        // Slot 2 reaches the default case of the decoding switch, so the stored
                        // byte is used as it is. The same holds for slots 0 and 5 below; only
                        // slots 9, 10 and 11 are changed.
                        switch (2) {
                            case 9:
                                waterMax += 128;
                                break;
                            case 10:
                            case 11:
                                waterMax *= 10;
                                break;
                            default:
                                break;
                        }
                        int waterLimit = waterMax;
                        GameEngine player = state.engine;
                        ByteTable stats = player.data;
                        int statIndex = player.vehicleType * 12 + 2;
                        int waterRate = stats.stats[statIndex];
                        switch (2) {
                            case 9:
                                waterRate += 128;
                                break;
                            case 10:
                            case 11:
                                waterRate *= 10;
                                break;
                            default:
                                break;
                        }
                        // refill is given the step, the state, the current amount, 8, the limit
                        // and the rate. Its result decides whether the rival spawn timer may count
                        // down.
                        boostOk = GameEngine.refill(raceStep, newState, water, 8, waterLimit, waterRate, state);
                        break;
                    }
                case 7:
                    {
                        int condition = state.engine.condition;
                        int conditionMax = state.tables.stats[0];
                        switch (0) {
                            case 9:
                                conditionMax += 128;
                                break;
                            case 10:
                            case 11:
                                conditionMax *= 10;
                                break;
                            default:
                                break;
                        }
                        int conditionLimit = conditionMax;
                        GameEngine player = state.engine;
                        ByteTable stats = player.data;
                        int statIndex = player.vehicleType * 12 + 0;
                        int conditionRate = stats.stats[statIndex];
                        switch (0) {
                            case 9:
                                conditionRate += 128;
                                break;
                            case 10:
                            case 11:
                                conditionRate *= 10;
                                break;
                            default:
                                break;
                        }
                        boostOk = GameEngine.refill(raceStep, newState, condition, 8, conditionLimit, conditionRate, state);
                        break;
                    }
                default:
                    break;
            }
            // Race time grows only in states that testFlag accepts for check 1. Rival handling
            // below depends on check 0.
            if (GameEngine.testFlag(newState, 1, state)) {
                state.engine.raceTime += raceStep;
            }
            if (GameEngine.testFlag(newState, 0, state)) {
                // A change of state since the start of this update restarts the spawn count that
                // state 3 checks below.
                if (previousState != newState) {
                    state.spawnCount = 0;
                }
                int rivalOnTrack;
                // A speed at or below zero means the rival is on track. A positive value is
                // the time left until the next spawn attempt.
                if (state.rivalTimer <= 0) {
                    rivalOnTrack = 1;
                } else {
                    rivalOnTrack = 0;
                }
                if (rivalOnTrack != 0) {
                    GameEngine rival = state.rival;
                    ByteTable stats = rival.data;
                    int statIndex = rival.vehicleType * 12 + 5;
                    // The rival's length is stat slot 5 of its vehicle row, in whole units.
                    // Shifted by 10, it matches the distance scale.
                    int rivalLength = stats.stats[statIndex];
                    switch (5) {
                        case 9:
                            rivalLength += 128;
                            break;
                        case 10:
                        case 11:
                            rivalLength *= 10;
                            break;
                        default:
                            break;
                    }
                    int lengthFixed = rivalLength << 10;
                    // tailBefore is the rival's rear before it moves. If the rear was behind the
                    // player before advance and is level with or ahead of the player after it, the
                    // rival has passed the player. Then sound 5 + vehicleType plays, unless the
                    // race finished in this update.
                    int tailBefore = state.rival.distance - lengthFixed;
                    state.rival.advance(raceStep, pool);
                    int wasBehind;
                    if (tailBefore < state.engine.distance) {
                        wasBehind = 1;
                    } else {
                        wasBehind = 0;
                    }
                    if (wasBehind != 0) {
                        int nowAhead;
                        if (state.rival.distance - lengthFixed >= state.engine.distance) {
                            nowAhead = 1;
                        } else {
                            nowAhead = 0;
                        }
                        if (nowAhead != 0 && 9 != newState) {
                            GameEngine.playSound(5 + state.rival.vehicleType, false,
                                    GameEngine.currentWorld.player);
                        }
                    }
                    // A rival more than 274 plus its length units past the view position leaves
                    // the track: the timer is made positive. With a length of 6 the limit is 280
                    // << 10 = 286720. A player still in state 0 puts the rival back in state 0 and
                    // brings it back after 1500; otherwise a random wait of 2000 to 7000 starts.
                    int gap = state.rival.distance - position;
                    GameEngine rivalRacer = state.rival;
                    ByteTable rivalStats = rivalRacer.data;
                    int rivalIndex = rivalRacer.vehicleType * 12 + 5;
                    int rivalSize = rivalStats.stats[rivalIndex];
                    switch (5) {
                        case 9:
                            rivalSize += 128;
                            break;
                        case 10:
                        case 11:
                            rivalSize *= 10;
                            break;
                        default:
                            break;
                    }
                    int tooFar;
                    if (gap > 274 + rivalSize << 10) {
                        tooFar = 1;
                    } else {
                        tooFar = 0;
                    }
                    if (tooFar != 0) {
                        if (newState == 0) {
                            state.rivalTimer = 1500;
                            GameEngine.setState(0, state.rival);
                        } else {
                            state.rivalTimer = GameEngine.randomShort((short) 2000, (short) 7000);
                        }
                    }
                } else if (boostOk) {
                    int playerSteady;
                    if (state.engine.eventDuration == 0) {
                        playerSteady = 1;
                    } else {
                        playerSteady = 0;
                    }
                    if (playerSteady != 0) {
                        state.rivalTimer -= raceStep;
                        if (state.rivalTimer <= 0) {
                            int playerMode = state.engine.state;
                            // The new rival copies the player's vehicle type and starts at the
                            // view position. Its length stat below therefore comes from the
                            // player's vehicle row.
                            state.rival.vehicleType = state.engine.vehicleType;
                            state.rival.distance = position;
                            int lane = -1;
                            int spawned;
                            spawn: {
                                // Lane choice depends on the player's state. In state 0 the rival
                                // takes the player's lane. When finished, it takes a random lane
                                // strictly between getCourseSetting 7 and 8. Otherwise it searches for a
                                // free lane.
                                if (playerMode == 0) {
                                    lane = state.engine.lane;
                                    GameEngine.setState(1, state.rival);
                                } else if (9 != playerMode) {
                                    int baseLane = GameEngine.getScrollColumn(state.camera, state.engine) & 0xff;
                                    // cursor starts between 12 and 24 and moves by one per
                                    // attempt, for at most 12 attempts, so it stays positive.
                                    // cursor % 12 then visits each of the 12 offsets from baseLane
                                    // once. With baseLane 3, cursor 17 and direction -1, the lanes
                                    // tried are 8, 7, 6 and onward.
                                    int cursor = 12 + GameEngine.randomShort((short) 0, (short) 12);
                                    int direction;
                                    if (GameEngine.randomShort((short) 0, (short) 1) == 0) {
                                        direction = -1;
                                    } else {
                                        direction = 1;
                                    }
                                    int stepDirection = direction;
                                    int attempt = 0;
                                    while (attempt < 12) {
                                        lane = baseLane + cursor % 12;
                                        // A lane is a candidate only when it is not the player's
                                        // lane or either neighbour (after the finish any lane
                                        // qualifies). The tile there must also be empty or have
                                        // terrain entry 0 equal to 0.
                                        if (state.engine.state == 9 || lane < state.engine.lane - 1
                                                || lane > state.engine.lane + 1) {
                                            int tile = GameEngine.getMarkerAt(state.rival.distance, lane, 1, state.camera);
                                            if (tile == 0 || state.tables.terrain[14 * tile + 0] == 0) {
                                                int rivalDistance = state.rival.distance;
                                                GameEngine spawnRival = state.rival;
                                                ByteTable spawnStats = spawnRival.data;
                                                int spawnStatIndex = spawnRival.vehicleType * 12 + 5;
                                                int spawnLength = spawnStats.stats[spawnStatIndex];
                                                switch (5) {
                                                    case 9:
                                                        spawnLength += 128;
                                                        break;
                                                    case 10:
                                                    case 11:
                                                        spawnLength *= 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The distance from the rival's rear to the next
                                                // marker in the lane decides the fit. Longer than
                                                // the player's length means there is room, and
                                                // Integer.MAX_VALUE means no marker lies ahead.
                                                // Otherwise the lane still fits if the marker at the
                                                // end of that gap has terrain entry 0 equal to 0.
                                                // Each accept leaves the loop with attempt under 12.
                                                int tail = rivalDistance - (spawnLength << 10);
                                                int gapLength = GameEngine.distanceToNextMarker(tail, lane, true, state.camera);
                                                GameEngine player = state.engine;
                                                ByteTable playerStats = player.data;
                                                int playerIndex = player.vehicleType * 12 + 5;
                                                int playerLength = playerStats.stats[playerIndex];
                                                switch (5) {
                                                    case 9:
                                                        playerLength += 128;
                                                        break;
                                                    case 10:
                                                    case 11:
                                                        playerLength *= 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                int fits;
                                                if (gapLength > playerLength << 10) {
                                                    fits = 1;
                                                } else {
                                                    fits = 0;
                                                }
                                                if (fits != 0) {
                                                    break;
                                                }
                                                // builds Integer.MAX_VALUE byte by byte
                                                int maxValue = 0;
                                                for (int b = 0; b < 4; b++) {
                                                    int shifted = maxValue << 8;
                                                    if (b != 0) {
                                                        maxValue = shifted | 0xff;
                                                    } else {
                                                        maxValue = shifted | 0x7f;
                                                    }
                                                }
                                                int endless;
                                                if (gapLength >= maxValue) {
                                                    endless = 1;
                                                } else {
                                                    endless = 0;
                                                }
                                                if (endless != 0) {
                                                    break;
                                                }
                                                int flagIndex = 14 * GameEngine.getMarkerAt(tail + gapLength, lane, 1, state.camera) + 0;
                                                if (state.tables.terrain[flagIndex] == 0) {
                                                    break;
                                                }
                                            }
                                        }
                                        attempt++;
                                        cursor += stepDirection;
                                    }
                                    // After twelve failed lanes the rival is not placed, and the
                                    // timer gets a new random wait.
                                    if (attempt >= 12) {
                                        spawned = 0;
                                        break spawn;
                                    }
                                    GameEngine.setState(2, state.rival);
                                } else {
                                    lane = GameEngine.randomShort((short) (GameEngine.getCourseSetting(7, state.camera) + 1),
                                            (short) (GameEngine.getCourseSetting(8, state.camera) - 1));
                                }
                                // Placing the rival clears its sideways motion and steering,
                                // recomputes its track x from the lane and reloads its stats,
                                // which now follow the copied vehicle type.
                                GameEngine placed = state.rival;
                                placed.lane = lane;
                                placed.sideVelocity = 0;
                                placed.steering = 0;
                                GameEngine.updateTrackX(placed);
                                state.rival.loadStats();
                                spawned = 1;
                            }
                            // spawnCount counts the rivals placed since the player's last state
                            // change.
                            if (spawned != 0) {
                                state.spawnCount++;
                            } else {
                                state.rivalTimer = GameEngine.randomShort((short) 2000, (short) 7000);
                            }
                        }
                    }
                }
            }
            // In state 3 the player moves to state 8 once a rival is on the track and either a
            // rival has been placed in this state or the player has spent 12000 in it.
            if (3 == newState) {
                int rivalGone;
                if (state.rivalTimer <= 0) {
                    rivalGone = 0;
                } else {
                    rivalGone = 1;
                }
                if (rivalGone == 0 && (state.spawnCount >= 1 || state.engine.stateTime >= 12000)) {
                    GameEngine.setState(8, state.engine);
                }
            }
            // paint passes this clock to drawTiles.
            state.clock += raceStep;
            int currentState = this.playerVehicle.state;
            // The view top is read again, after any viewOffset change made at the finish, and
            // turned into whole units.
            int scrollTarget = GameEngine.computeViewTop(session.engine, session, session.viewOffset) >> 10;
            GameState view = trackView;
            Camera viewTrack = session.camera;
            // remaining is how far the view has moved past the ring's last filled row. With
            // ringDistance 1220 and a target of 1265, two rows are added and ringDistance becomes
            // 1260. The last 5 units wait for a later update.
            int remaining = scrollTarget - view.ringDistance;
            int lanes = viewTrack.laneCount;
            int trackLength = viewTrack.length;
            // fill the 20-row tile ring as the view scrolls forward
            for (; remaining >= 20; remaining -= 20) {
                int inRange;
                // Past the track end no row is filled. ringDistance does not advance, so the rows
                // stay pending.
                if (view.mode <= trackLength) {
                    inRange = 1;
                } else {
                    inRange = 0;
                }
                if (inRange == 0) {
                    break;
                }
                // The new row goes 18 slots past ringStart, just beyond the rows already filled,
                // wrapping at 20. ringStart 5 gives 23, which wraps to slot 3.
                int slot = view.ringStart + 18 - 1 + 1;
                if (slot >= 20) {
                    slot -= 20;
                }
                int row = slot;
                for (int lane = 0; lane < lanes; lane++) {
                    // The tile and the feature for every lane are read at the same mode.
                    view.surfaceRing[lane][row] = GameEngine.getTerrainAt(view.mode, lane, viewTrack);
                    view.markerRing[lane][row] = GameEngine.getMarkerAt(view.mode, lane, 0, viewTrack);
                }
                // Moving ringStart on by one drops the oldest row at the bottom, so paint still
                // starts at ringStart and reads upward.
                int nextStart = view.ringStart + 1;
                if (nextStart >= 20) {
                    nextStart -= 20;
                }
                view.ringStart = nextStart;
                // 20480 is one 20-unit row in the << 10 scale, so mode moves on to the next row.
                GameEngine.setViewLimit(view.mode + 20480, viewTrack.length, view);
                view.ringDistance += 20;
            }
            GameState shakeView = trackView;
            GameEngine racer = this.playerVehicle;
            shakeView.shakeTime -= hudStep;
            // collided is read and cleared, so each collision restarts the shake only once. The
            // shake counts down by the HUD step, and paint shakes while it is above 0.
            boolean collided = racer.collided;
            racer.collided = false;
            if (collided) {
                shakeView.shakeTime = 500;
            }
            GameEngine.updateHud(hudStep, this);
            int steady;
            if (this.playerVehicle.eventDuration == 0) {
                steady = 1;
            } else {
                steady = 0;
            }
            boostHud: {
                // The gauge shows in state 3 or while boosting, and never while stunned. Setting
                // messageTimer to 1 lets any message widgets expire on the next step.
                if (steady != 0 && (currentState == 3 || GameEngine.isCrashed(this.playerVehicle))) {
                    GameEngine.setVisible(true, widgets[2]);
                    messageTimer = 1;
                    int level;
                    ByteString label;
                    // States other than 3, 5, 7 and 8 leave widget 2 shown without changing its
                    // size or label.
                    switch (this.playerVehicle.state) {
                        case 3:
                            {
                                level = 0;
                                label = texts[11];
                                // Layout object 36 is a hint label. State 3 shows texts[1] there
                                // and state 8 shows texts[13].
                                Layer hint = (Layer) GameEngine.getObject(36, this.layout);
                                GameEngine.setText(texts[1], hint);
                                if (hint.alignment != 1) {
                                    hint.alignment = 1;
                                    GameEngine.invalidate(hint);
                                }
                                break;
                            }
                        case 5:
                            {
                                int water = this.playerVehicle.water;
                                GameEngine boostRacer = this.playerVehicle;
                                ByteTable stats = boostRacer.data;
                                int statIndex = boostRacer.vehicleType * 12 + 2;
                                int capacity = stats.stats[statIndex];
                                switch (2) {
                                    case 9:
                                        capacity += 128;
                                        break;
                                    case 10:
                                    case 11:
                                        capacity *= 10;
                                        break;
                                    default:
                                        break;
                                }
                                // level is the current amount divided by the vehicle's capacity
                                // stat.
                                level = water / capacity;
                                label = texts[10];
                                break;
                            }
                        case 7:
                            {
                                int condition = this.playerVehicle.condition;
                                GameEngine boostRacer = this.playerVehicle;
                                ByteTable stats = boostRacer.data;
                                int statIndex = boostRacer.vehicleType * 12 + 0;
                                int capacity = stats.stats[statIndex];
                                switch (0) {
                                    case 9:
                                        capacity += 128;
                                        break;
                                    case 10:
                                    case 11:
                                        capacity *= 10;
                                        break;
                                    default:
                                        break;
                                }
                                level = condition / capacity;
                                label = texts[12];
                                break;
                            }
                        case 8:
                            {
                                int water = this.playerVehicle.water;
                                GameEngine boostRacer = this.playerVehicle;
                                ByteTable stats = boostRacer.data;
                                int statIndex = boostRacer.vehicleType * 12 + 2;
                                int capacity = stats.stats[statIndex];
                                switch (2) {
                                    case 9:
                                        capacity += 128;
                                        break;
                                    case 10:
                                    case 11:
                                        capacity *= 10;
                                        break;
                                    default:
                                        break;
                                }
                                level = water / capacity;
                                label = texts[10];
                                Layer hint = (Layer) GameEngine.getObject(36, this.layout);
                                GameEngine.setText(texts[13], hint);
                                if (hint.alignment != 1) {
                                    hint.alignment = 1;
                                    GameEngine.invalidate(hint);
                                }
                                break;
                            }
                        default:
                            break boostHud;
                    }
                    // The gauge width treats level as parts of 1024. A level of 512 gives 512 *
                    // 200 >> 10 = 100 px, and 1024 fills 200 px. State 3 passes 0, an empty gauge.
                    GameEngine.setSize((short) (level * 200 >> 10), this.gauges[2].height, this.gauges[2]);
                    GameEngine.setGaugeLevel(this.gauges[2], level, this);
                    // Layout object 35 is the gauge's caption: texts[11], texts[10] or texts[12],
                    // depending on the state.
                    Layer gaugeLabel = (Layer) GameEngine.getObject(35, this.layout);
                    GameEngine.setText(label, gaugeLabel);
                    if (gaugeLabel.alignment != 1) {
                        gaugeLabel.alignment = 1;
                        GameEngine.invalidate(gaugeLabel);
                    }
                } else {
                    GameEngine.setVisible(false, widgets[2]);
                }
            }
            int anim = nextAnim;
            // A number appears only above 600. A penalty of 1800 shows 3, and 1500 shows 2 after
            // the integer division. 600 or less shows texts[14].
            if (GameEngine.hasPenalty(this.playerVehicle)) {
                int penalty = this.playerVehicle.penalty;
                if (penalty <= 600) {
                    GameEngine.setText(texts[14], penaltyLabel);
                } else {
                    Layer marker = penaltyLabel;
                    GameEngine.setText(new ByteString(penalty / 600), marker);
                }
                GameEngine.setVisible(true, widgets[6]);
            } else {
                GameEngine.setVisible(false, widgets[6]);
            }
            int primaryText = -1;
            int secondaryText = -1;
            int tertiaryText = -1;
            int quaternaryText = -1;
            // A checkpoint event updates the rank and is used up by setting checkpointEvent to 0.
            // It then sets the message texts, unless the race has already finished.
            if (GameEngine.hasCheckpointEvent(this.playerVehicle)) {
                GameEngine.updateRank(this.playerVehicle, session);
                GameEngine lapRacer = this.playerVehicle;
                int lapEvent = lapRacer.checkpointEvent;
                // A checkpointEvent of 2 is a completed lap. lapDelta is the previous lap minus this one,
                // so a faster lap is positive. A previous value of -1 means there is no earlier
                // lap to compare.
                if (2 == lapRacer.checkpointEvent) {
                    int previousLap = lapRacer.previousLapTime;
                    lapRacer.previousLapTime = lapRacer.lapTime;
                    if (-1 != previousLap) {
                        lapRacer.lapDelta = previousLap - lapRacer.previousLapTime;
                    }
                }
                lapRacer.checkpointEvent = 0;
                int lapDone;
                if (lapEvent == 2) {
                    lapDone = 1;
                } else {
                    lapDone = 0;
                }
                if (currentState != 9) {
                    if (lapDone != 0) {
                        primaryText = 0;
                        // texts[0] is rebuilt as the lap text: the lap, a separator from
                        // texts[8], and checkpointCount - 1.
                        ByteString lapText = new ByteString(texts[15]);
                        GameEngine.append(new ByteString(this.playerVehicle.lap).bytes, lapText);
                        GameEngine.append(texts[8].bytes, lapText);
                        GameEngine.append(new ByteString(session.camera.checkpointCount - 1).bytes, lapText);
                        texts[0] = lapText;
                        if (GameEngine.isTimeTrial(session)) {
                            secondaryText = 3;
                            // The time-trial line is texts[7] and the lap time. Unless lapDelta is
                            // 99999, it goes on with texts[16], a sign text, the size of the
                            // difference and texts[17]. A delta of -250 picks texts[19] and shows
                            // 250; a delta of 120 picks texts[18].
                            ByteString timeText = new ByteString(texts[7]);
                            GameEngine.append(new ByteString(this.playerVehicle.lapTime).bytes, timeText);
                            int lapDelta = this.playerVehicle.lapDelta;
                            int shown = lapDelta;
                            if (lapDelta != 99999) {
                                GameEngine.append(texts[16].bytes, timeText);
                                int sign;
                                if (lapDelta >= 0) {
                                    sign = 18;
                                } else {
                                    shown = -lapDelta;
                                    sign = 19;
                                }
                                GameEngine.append(texts[sign].bytes, timeText);
                                GameEngine.append(new ByteString(shown).bytes, timeText);
                                GameEngine.append(texts[17].bytes, timeText);
                            }
                            texts[3] = timeText;
                        } else {
                            tertiaryText = 30;
                            quaternaryText = 29;
                            // texts[29] is overwritten with the formatted race time and shown
                            // through index 29, next to frame 30.
                            texts[29] = GameEngine.formatDuration(this.playerVehicle.raceTime, world);
                        }
                        GameEngine.showRank(this);
                    } else {
                        primaryText = 4;
                        secondaryText = 5;
                        // Any event other than a completed lap shows texts 4 and 5. Text 5 is
                        // rebuilt from texts[9] and a time of 10000.
                        ByteString bonusText = new ByteString(texts[9]);
                        GameEngine.append(GameEngine.formatDuration(10000, world).bytes, bonusText);
                        texts[5] = bonusText;
                        GameEngine.vibrateIfEnabled(500, world.player);
                    }
                    // Messages set here stay up for 2500 before messageTimer hides them. At the
                    // finish, a messageTimer of 1 hides them on the next step.
                    messageTimer = 2500;
                } else {
                    messageTimer = 1;
                }
            }
            // With no message counting down, the player's state picks a standing message. In state
            // 3, texts[1] shows until the player has no event, then the message hides. In state 4,
            // texts[2] and texts[28] show through widget 12. In any other state, a visible widget
            // 1 is hidden.
            if (messageTimer == 0) {
                if (3 == currentState) {
                    GameEngine waitRacer = this.playerVehicle;
                    int waiting;
                    if (3 == waitRacer.state) {
                        int waitSteady;
                        if (waitRacer.eventDuration == 0) {
                            waitSteady = 1;
                        } else {
                            waitSteady = 0;
                        }
                        if (waitSteady != 0) {
                            waiting = 1;
                        } else {
                            waiting = 0;
                        }
                    } else {
                        waiting = 0;
                    }
                    if (waiting != 0) {
                        // OR-ing in 0x147f marks widgets 0 to 6, 10 and 12 for the next paint as
                        // the message goes away.
                        dirtyFlags |= 0x147f;
                        GameEngine.setVisible(false, widgets[1]);
                    } else {
                        primaryText = 1;
                    }
                } else if (4 == currentState) {
                    tertiaryText = 2;
                    quaternaryText = 28;
                } else if (widgets[1].visible) {
                    dirtyFlags |= 0x147f;
                    GameEngine.setVisible(false, widgets[1]);
                }
            } else {
                // messageTimer counts down by the HUD step. On reaching zero it hides the message
                // widgets and is clamped to 0.
                messageTimer -= hudStep;
                if (messageTimer <= 0) {
                    if (widgets[1].visible) {
                        dirtyFlags |= 0x147f;
                        GameEngine.setVisible(false, widgets[1]);
                        GameEngine.setVisible(false, widgets[10]);
                        GameEngine.setVisible(false, widgets[12]);
                    }
                    messageTimer = 0;
                }
            }
            // A text index picks a texts slot, and -1 leaves the widget unchanged. Tertiary and
            // quaternary texts both show through widget 12.
            if (primaryText != -1) {
                GameEngine.setText(texts[primaryText], primaryLabel);
                Layer layer = primaryLabel;
                if (layer.alignment != 1) {
                    layer.alignment = 1;
                    GameEngine.invalidate(layer);
                }
                GameEngine.setVisible(true, widgets[1]);
            }
            if (secondaryText != -1) {
                GameEngine.setText(texts[secondaryText], secondaryLabel);
                Layer layer = secondaryLabel;
                if (layer.alignment != 1) {
                    layer.alignment = 1;
                    GameEngine.invalidate(layer);
                }
                GameEngine.setVisible(true, widgets[10]);
            }
            if (tertiaryText != -1) {
                GameEngine.setText(texts[tertiaryText], tertiaryLabel);
                Layer layer = tertiaryLabel;
                if (layer.alignment != 1) {
                    layer.alignment = 1;
                    GameEngine.invalidate(layer);
                }
                GameEngine.setVisible(true, widgets[12]);
            }
            if (quaternaryText != -1) {
                GameEngine.setText(texts[quaternaryText], quaternaryLabel);
                Layer layer = quaternaryLabel;
                if (layer.alignment != 1) {
                    layer.alignment = 1;
                    GameEngine.invalidate(layer);
                }
                GameEngine.setVisible(true, widgets[12]);
            }
            // State 0 resets the layout on every update. State 9 shows the result widget and picks
            // status 23 in time trial, 24 otherwise. State 4 picks 24 once the player has no event
            // and no message is counting down, else 20. Every other state picks 20.
            if (currentState == 0) {
                GameEngine.resetLayout(this);
            } else if (currentState == 9) {
                // The result texts are written only while widgets[4] exists and is still hidden.
                // Since it is shown right after, they are filled once and then kept.
                if (widgets[4] != null && !widgets[4].visible) {
                    GameEngine.showRank(this);
                    int raceTime = this.playerVehicle.raceTime;
                    Layer timeLayer = this.raceTimeLabel;
                    GameEngine.setText(GameEngine.formatDuration(raceTime, world), timeLayer);
                    Layer shownTime = this.raceTimeLabel;
                    if (shownTime.alignment != 1) {
                        shownTime.alignment = 1;
                        GameEngine.invalidate(shownTime);
                    }
                    // The record is slot 0 of records for this stage and vehicle type.
                    int record = session.records[session.stage][this.playerVehicle.vehicleType][0];
                    Layer recordLayer = recordLabel;
                    GameEngine.setText(GameEngine.formatDuration(record, world), recordLayer);
                    Layer shownRecord = recordLabel;
                    if (shownRecord.alignment != 1) {
                        shownRecord.alignment = 1;
                        GameEngine.invalidate(shownRecord);
                    }
                    // A race of 61000 against a record of 60000 gives a difference of 1000, which
                    // is above 16. The built text is then texts[16], texts[26], the formatted 1000
                    // and texts[17].
                    int difference = raceTime - record;
                    ByteString verdict;
                    // A race faster than the record, or at most 16 slower, shows texts[6].
                    // Otherwise the difference appears between texts 16 and 17, after texts[26].
                    if (difference <= 16) {
                        verdict = texts[6];
                    } else {
                        ByteString differenceText = GameEngine.formatDuration(difference, world);
                        ByteString built = new ByteString();
                        verdict = built;
                        GameEngine.append(texts[16].bytes, built);
                        GameEngine.append(texts[26].bytes, built);
                        GameEngine.append(differenceText.bytes, built);
                        GameEngine.append(texts[17].bytes, built);
                    }
                    GameEngine.setText(verdict, verdictLabel);
                    Layer shownVerdict = verdictLabel;
                    if (shownVerdict.alignment != 1) {
                        shownVerdict.alignment = 1;
                        GameEngine.invalidate(shownVerdict);
                    }
                }
                GameEngine.setVisible(true, widgets[4]);
                int endAnim;
                if (GameEngine.isTimeTrial(session)) {
                    endAnim = 23;
                } else {
                    endAnim = 24;
                }
                anim = endAnim;
            } else if (currentState == 4) {
                int stoppedSteady;
                if (this.playerVehicle.eventDuration == 0) {
                    stoppedSteady = 1;
                } else {
                    stoppedSteady = 0;
                }
                if (stoppedSteady != 0 && messageTimer == 0) {
                    anim = 24;
                    flashTimer = 0;
                } else {
                    anim = 20;
                }
            } else {
                anim = 20;
            }
            GameEngine alertRacer = this.playerVehicle;
            // alerted is read and cleared like collided, so each alert restarts the flash only
            // once.
            boolean alerted = alertRacer.alerted;
            alertRacer.alerted = false;
            if (alerted) {
                flashTimer = 1500;
            }
            this.pendingTime -= hudStep;
            nextAnim = anim;
            // pendingTime ends at zero, so time beyond the step is not carried into the next
            // call.
            this.pendingTime = 0;
            refreshed = true;
        }
        // Only a change of index rewrites and shows statusLabel. Bit 5 (0x20) then marks
        // widgets[5] for the next paint.
        if (nextAnim != -1 && statusText != nextAnim) {
            statusText = nextAnim;
            GameEngine.setText(texts[statusText], statusLabel);
            GameEngine.setVisible(true, statusLabel);
            dirtyFlags |= 0x20;
        }
    }

    /**
     * Marks the world as loading before the base class leaves. reset clears it again.
     */
    public void finish() {
        world.loading = true;
        super.finish();
    }

    /**
     * After the finish only the zoom keys work, and dirtyFlags is cleared so that paint paints
     * only the widgets it marks for the minimap.
     */
    public void onCode(byte key) {
        if (finished) {
            dirtyFlags = 0;
            switch (key) {
                case 3:
                case 15:
                    // Keys 3 and 15 scroll the minimap one way and keys 9 and 16 the other.
                    // invalidate then redraws the scene.
                    GameEngine.scrollView(true, session.camera, trackView);
                    GameEngine.invalidate(this);
                    break;
                case 9:
                case 16:
                    GameEngine.scrollView(false, session.camera, trackView);
                    GameEngine.invalidate(this);
                    break;
                default:
                    break;
            }
            return;
        }
        int action = -1;
        switch (key) {
            case 3:
            case 15:
                // While the player is crashed, keys 3 and 15 send action 5 only once the event has
                // ended, and nothing before that. When not crashed they send action 0.
                if (GameEngine.isCrashed(playerVehicle)) {
                    int ready;
                    if (playerVehicle.eventDuration == 0) {
                        ready = 1;
                    } else {
                        ready = 0;
                    }
                    if (ready != 0) {
                        action = 5;
                    }
                    break;
                }
                action = 0;
                break;
            case 5:
            case 13:
                action = 2;
                break;
            case 7:
            case 14:
                action = 3;
                break;
            case 9:
            case 16:
                action = 1;
                break;
            default:
                break;
        }
        if (-1 != action) {
            GameEngine.handleInput(action, true, playerVehicle);
        }
    }

    /**
     * Frees what reset and acquire set up. The vehicle pack is found through view.index,
     * which was recorded at load, so it matches the pack actually loaded.
     */
    public void release() {
        GameState view = this.trackView;
        if (view.surfaceRing != null) {
            // Ring rows are dropped lane by lane using view.laneCount, which reset copied from the
            // camera.
            for (int i = 0; i < view.laneCount; i++) {
                view.surfaceRing[i] = null;
                view.markerRing[i] = null;
            }
            view.surfaceRing = null;
            view.markerRing = null;
        }
        if (view.cellGrid != null) {
            for (int i = 0; i < 12; i++) {
                // Only types with a positive cell count were given arrays in reset.
                if (view.cellCounts[i] > 0) {
                    view.cellGrid[i] = null;
                }
            }
            view.cellGrid = null;
        }
        // cells holds the single edge cell for each of the 12 object types.
        for (int i = 0; i < 12; i++) {
            view.cells[i][0] = null;
        }
        for (int i = 0; i < 24; i++) {
            view.mapMarkers[i] = null;
        }
        view.mapMarkers = null;
        // These are the same pack ids acquire loads: 26, 12 plus the vehicle, the theme pack
        // and 25.
        GameEngine.releaseCacheEntry(26, view.world);
        GameEngine.releaseCacheEntry(12 + view.index, view.world);
        GameWorld packWorld = view.world;
        GameEngine.releaseCacheEntry(GameEngine.themePage(view.world), packWorld);
        GameEngine.releaseCacheEntry(25, view.world);
        super.release();
    }

    /**
     * Loads the four packs that reset reads: 12 plus the vehicle type into parseState, 26 into
     * pendingState, the theme page into lastState and 25 into nextState. All four loads happen
     * before the base class acquires.
     */
    public void acquire() {
        GameState view = this.trackView;
        int vehicle = playerVehicle.vehicleType;
        view.index = vehicle;
        view.parseState = GameEngine.getOrLoadPage(12 + vehicle, true, view.world);
        view.pendingState = GameEngine.getOrLoadPage(26, true, view.world);
        GameWorld packWorld = view.world;
        view.lastState = GameEngine.getOrLoadPage(GameEngine.themePage(view.world), true, packWorld);
        view.nextState = GameEngine.getOrLoadPage(25, true, view.world);
        super.acquire();
    }

    /**
     * Resource ids: widgets 8 to 21, gauges 22 to 24, gear slots 25 to 27, colours 30 to 34,
     * texts 37 to 67.
     */
    public void bind() {
        // widgets[n] is layout object 8 + n, so bit n of dirtyFlags paints object 8 + n.
        for (int i = 0; i < 14; i++) {
            this.widgets[i] = (Container) GameEngine.getObject(8 + i, this.layout);
        }
        for (int i = 0; i < 3; i++) {
            this.gauges[i] = (ColoredElement) GameEngine.getObject(22 + i, this.layout);
        }
        for (int i = 0; i < 3; i++) {
            this.gearSlots[i] = (ColoredElement) GameEngine.getObject(25 + i, this.layout);
        }
        // widgets[13] is visible only in time trial.
        GameEngine.setVisible(GameEngine.isTimeTrial(session), widgets[13]);
        this.rankLabel = (Layer) GameEngine.getObject(29, this.layout);
        for (int i = 0; i < 5; i++) {
            this.colors[i] = (short[]) GameEngine.getObject(30 + i, this.layout);
        }
        for (int i = 0; i < 31; i++) {
            this.texts[i] = (ByteString) GameEngine.getObject(37 + i, this.layout);
        }
        // Objects 4 to 7 are the four message labels. onTick shows them through widgets 1, 10 and
        // 12.
        this.primaryLabel = (Layer) GameEngine.getObject(4, this.layout);
        this.secondaryLabel = (Layer) GameEngine.getObject(5, this.layout);
        this.tertiaryLabel = (Layer) GameEngine.getObject(6, this.layout);
        this.quaternaryLabel = (Layer) GameEngine.getObject(7, this.layout);
        this.gearMarker = (Effect) GameEngine.getObject(28, this.layout);
        this.raceTimeLabel = (Layer) GameEngine.getObject(72, this.layout);
        this.recordLabel = (Layer) GameEngine.getObject(73, this.layout);
        this.verdictLabel = (Layer) GameEngine.getObject(74, this.layout);
        this.penaltyLabel = (Layer) GameEngine.getObject(70, this.layout);
        this.statusLabel = (Layer) GameEngine.getObject(3, this.layout);
        super.bind();
    }

    /**
     * Builds what paint and onTick read: the camera's lane data (once per session), then the tile
     * ring, the tile art and colours, the minimap marker list and the stage name labels. It takes
     * its art from the packs that acquire stored in trackView.
     */
    public void reset() {
        GameState2 raceSession = this.session;
        int parsed;
        // The camera is parsed only while surfaces is still null. A later reset in the same
        // session keeps the lanes, checkpoints and run positions that onTick has already advanced.
        if (raceSession.camera.surfaces != null) {
            parsed = 1;
        } else {
            parsed = 0;
        }
        if (parsed == 0) {
            Camera cam = raceSession.camera;
            // Track pack stage + 15 holds object types in entry 0, markers in 1, surface runs in
            // 2, feature runs in 3 and checkpoint parameters in 4.
            ParseState pack = GameEngine.getOrLoadPage(raceSession.stage + 15, true, GameEngine.currentWorld);
            byte[] surfaceData = (byte[]) GameEngine.getObject(2, pack);
            byte[] featureData = (byte[]) GameEngine.getObject(3, pack);
            byte[] objectData = (byte[]) GameEngine.getObject(0, pack);
            int objectCount;
            if (objectData == null) {
                objectCount = 0;
            } else {
                objectCount = objectData.length;
            }
            cam.surfaceTypeCount = objectCount;
            cam.surfaceTypes = objectData;
            byte[] markerData = (byte[]) GameEngine.getObject(1, pack);
            int markerLength;
            if (markerData == null) {
                markerLength = 0;
            } else {
                markerLength = markerData.length;
            }
            // Markers take 6 bytes each, so 60 bytes give 10.
            cam.markerCount = markerLength / 6;
            cam.markerData = markerData;
            byte[] checkpointData = (byte[]) GameEngine.getObject(4, pack);
            int checkpointLength;
            if (checkpointData == null) {
                checkpointLength = 0;
            } else {
                checkpointLength = checkpointData.length;
            }
            // Checkpoint data is 2 bytes plus 6 per checkpoint, so 26 bytes give 4. With no data,
            // (0 - 2) / 6 truncates to 0.
            cam.checkpointCount = (checkpointLength - 2) / 6;
            cam.parameters = checkpointData;
            cam.checkpointDistance = new int[cam.checkpointCount];
            for (int i = 0; i < cam.checkpointCount; i++) {
                // Each distance starts at 999999, so the first checkpoint run found in any lane
                // replaces it. Later runs keep the smallest value.
                cam.checkpointDistance[i] = 999999;
            }
            cam.surfaceShift = surfaceData[0];
            cam.featureShift = featureData[0];
            cam.laneCount = surfaceData[1];
            // Byte 0 is the number of low bits that hold a run length. A shift of 3 gives 1024 <<
            // 3 >> 10 = 8, so the length mask is 7 and typeMask is 248 for the type bits.
            cam.surfaceLengthMask = (1024 << cam.surfaceShift >> 10) - 1;
            cam.featureLengthMask = (1024 << cam.featureShift >> 10) - 1;
            cam.typeMask = 255 - cam.surfaceLengthMask;
            cam.markerMask = 255 - cam.featureLengthMask;
            cam.terrainEnd = new int[cam.laneCount];
            cam.surfaceIndex = new int[cam.laneCount];
            cam.surfaceStart = new int[cam.laneCount];
            cam.markerEnd = new int[cam.laneCount];
            cam.markerFirst = new int[cam.laneCount];
            cam.markerOrigin = new int[cam.laneCount];
            cam.surfaces = new byte[cam.laneCount][];
            cam.markerSegments = new byte[cam.laneCount][];
            byte[] source = surfaceData;
            int[] counts = cam.terrainEnd;
            byte[][] rows = cam.surfaces;
            int totalLength = 0;
            // pass 0 reads surface runs, pass 1 reads feature runs
            for (int pass = 0; pass < 2; pass++) {
                if (1 == pass) {
                    source = featureData;
                    counts = cam.markerEnd;
                    rows = cam.markerSegments;
                }
                // Row lengths are big-endian 16-bit values from byte 2, two bytes per lane. Run
                // bytes are read from laneCount * 2 + 3, which is 13 for 5 lanes. readPos carries
                // on from lane to lane, so the rows lie back to back.
                int readPos = cam.laneCount * 2 + 2 + 1;
                int slot = 0;
                int lane = 0;
                while (lane < cam.laneCount) {
                    byte high = source[lane * 2 + 2];
                    int highValue;
                    // Java bytes are signed, so 256 is added to negative ones: byte -1 becomes
                    // 255.
                    if (high < 0) {
                        highValue = high + 256;
                    } else {
                        highValue = high;
                    }
                    int shifted = highValue << 8;
                    byte low = source[lane * 2 + 2 + 1];
                    int lowValue;
                    if (low < 0) {
                        lowValue = low + 256;
                    } else {
                        lowValue = low;
                    }
                    int rowLength = shifted | lowValue;
                    counts[slot] = rowLength;
                    rows[slot] = new byte[rowLength];
                    int checkpoint = 0;
                    int featureDistance = 0;
                    int column = 0;
                    int read = 0;
                    while (read < rowLength) {
                        rows[slot][column] = source[readPos++];
                        if (pass == 0) {
                            if (slot == 0) {
                                // Only lane 0's surface run lengths are summed into the track
                                // length.
                                totalLength += rows[slot][column] & cam.surfaceLengthMask;
                            }
                        } else {
                            // In the feature pass, the type bits are shifted down and looked up,
                            // and types 16 and 18 mark checkpoints. The n-th such run in a lane
                            // gives a start distance for checkpoint n, in whole units, keeping the
                            // smallest across lanes.
                            int type = GameEngine.getTileProperty((rows[slot][column] & cam.markerMask) >> cam.featureShift, 0, cam);
                            if (18 == type || 16 == type) {
                                if (featureDistance < cam.checkpointDistance[checkpoint]) {
                                    cam.checkpointDistance[checkpoint] = featureDistance;
                                }
                                checkpoint++;
                            }
                            // featureDistance adds run length times 20, the same 20 units per row
                            // that the ring uses.
                            featureDistance += (rows[slot][column] & cam.featureLengthMask) * 20;
                        }
                        read++;
                        column++;
                    }
                    lane++;
                    slot++;
                }
            }
            // cam.length is in the << 10 scale. 500 summed rows give 10000 units, which is
            // 10240000.
            cam.length = totalLength * 20 << 10;
        }
        if (raceSession.engine.state == 0) {
            // A racer still in state 0 starts in the middle lane, rounded down, so 5 lanes give
            // lane 2, and is placed on it at once, not on lane 0 until the first step.
            raceSession.engine.lane = raceSession.camera.laneCount / 2;
            GameEngine.updateTrackX(raceSession.engine);
        }
        GameState view = this.trackView;
        GameState2 viewSession = this.session;
        GameEngine racer = viewSession.engine;
        Camera cam = viewSession.camera;
        view.laneCount = cam.laneCount;
        int tableIndex = 0;
        // The first 24 entries of pack 26 are colour triples. paint uses entries 0 to 11 for each
        // surface type on the track and entries 12 to 23 on the minimap.
        for (int j = 0; j < 24; j++) {
            view.palette[tableIndex] = (short[]) GameEngine.getObject(0 + tableIndex, view.pendingState);
            tableIndex++;
        }
        view.surfaceRing = new int[view.laneCount][];
        view.markerRing = new int[view.laneCount][];
        for (int i = 0; i < view.laneCount; i++) {
            view.surfaceRing[i] = new int[20];
            view.markerRing[i] = new int[20];
            for (int j = 0; j < 20; j++) {
                // -1 marks an empty ring slot. Slots 18 and 19 stay -1 after the first fill, and
                // the edge pass in paint skips -1.
                view.surfaceRing[i][j] = -1;
                view.markerRing[i][j] = -1;
            }
        }
        // ringDistance is the view position in units, rounded down to a whole row: 1234 becomes 1220.
        // onTick adds a ring row each time the position runs 20 units past it.
        view.ringDistance = (GameEngine.computeViewTop(racer, viewSession, viewSession.viewOffset) >> 10) / 20 * 20;
        for (int i = 0; i < view.laneCount; i++) {
            // setViewLimit restarts at the view position for every lane, so all lanes' 18 rows cover
            // the same stretch. Afterwards mode points at the row that belongs in ring slot
            // 18, which is where onTick writes next.
            GameEngine.setViewLimit(GameEngine.computeViewTop(racer, viewSession, viewSession.viewOffset), cam.length, view);
            for (int j = 0; j < 18; j++) {
                view.surfaceRing[i][j] = GameEngine.getTerrainAt(view.mode, i, cam);
                view.markerRing[i][j] = GameEngine.getMarkerAt(view.mode, i, 0, cam);
                GameEngine.setViewLimit(view.mode + 20480, cam.length, view);
            }
        }
        view.ringStart = 0;
        // The per-type tables below come from pack 26 and are indexed by object type byte.
        view.cellCounts = (byte[]) GameEngine.getObject(26, view.pendingState);
        view.flags = (byte[]) GameEngine.getObject(24, view.pendingState);
        view.edgeStyles = (byte[]) GameEngine.getObject(30, view.pendingState);
        view.tileHeights = (byte[]) GameEngine.getObject(29, view.pendingState);
        view.count = cam.surfaceTypeCount;
        view.cellGrid = new Cell[12][];
        for (int i = 0; i < 12; i++) {
            // Every type starts without cells, so release only finds arrays that were
            // allocated here.
            view.cellGrid[i] = null;
            view.cells[i][0] = null;
        }
        byte[] childPages = (byte[]) GameEngine.getObject(25, view.pendingState);
        for (int i = 0; i < view.count; i++) {
            byte objectType = cam.surfaceTypes[i];
            // flags gives each object type its pack entry. A negative entry means the type
            // loads nothing. Type bytes must lie in 0 to 11, the size of cellGrid.
            byte packIndex = view.flags[objectType];
            if (packIndex >= 0) {
                ParseState typePack = GameEngine.getPage((int) packIndex, (int) childPages[objectType], view.world);
                if (view.cellCounts[objectType] > 0
                        && view.cellGrid[objectType] == null) {
                    view.cellGrid[objectType] = new Cell[view.cellCounts[objectType]];
                }
                int nextEntry = 0;
                // Cells occupy pack entries 0 to count - 1. The border frame table or the single
                // edge cell follows at the next entry, nextEntry.
                for (int j = 0; j < view.cellCounts[objectType]; j++) {
                    view.cellGrid[objectType][j] = (Cell) GameEngine.getObject(nextEntry++, typePack);
                }
                // Edge styles 2 and 3 take a frame table and style 1 a single cell. paint picks
                // its border drawing by the same value.
                if (view.edgeStyles[objectType] == 2 || view.edgeStyles[objectType] == 3) {
                    view.tableSlots[objectType] = (FrameTable) GameEngine.getObject(nextEntry, typePack);
                } else if (view.edgeStyles[objectType] == 1) {
                    view.cells[objectType][0] = (Cell) GameEngine.getObject(nextEntry, typePack);
                }
            }
        }
        // Three frame tables come from the three packs, and the main table is pack 26 entry 28.
        view.tables[0] = (FrameTable) GameEngine.getObject(27, view.pendingState);
        view.tables[1] = (FrameTable) GameEngine.getObject(0, view.lastState);
        view.tables[2] = (FrameTable) GameEngine.getObject(0, view.nextState);
        view.primaryTable = (FrameTable) GameEngine.getObject(28, view.pendingState);
        view.effect = (Effect) GameEngine.getObject(0, view.parseState);
        view.nextEffect = (Effect) GameEngine.getObject(1, view.parseState);
        view.baseTable = (FrameTable) GameEngine.getObject(2, view.parseState);
        view.icon = (AnimationList) GameEngine.getObject(31, view.pendingState);
        for (int i = 0; i < 3; i++) {
            view.controls[i] = (ToneMixer) GameEngine.getObject(32 + i, view.pendingState);
        }
        // Entries 3 to 83 of the vehicle pack hold 81 point arrays.
        for (int i = 0; i < 81; i++) {
            view.points[i] = (short[]) GameEngine.getObject(3 + i, view.parseState);
        }
        // Pack 28 holds the minimap screen: the frame container, the time and record labels, the
        // scroll sprite, the table with marker and car icons, and the stage label.
        ParseState mapPack = GameEngine.getOrLoadPage(28, true, view.world);
        view.bounds = (Container) GameEngine.getObject(19, mapPack);
        view.backLayer = (Layer) GameEngine.getObject(76, mapPack);
        view.layer = (Layer) GameEngine.getObject(77, mapPack);
        view.sprite = (Sprite) GameEngine.getObject(78, mapPack);
        view.activeTable = (FrameTable) GameEngine.getObject(79, mapPack);
        Effect mapStageIcon = (Effect) GameEngine.getObject(75, mapPack);
        GameEngine.selectFrame(viewSession.stage, mapStageIcon);
        // Stage names are entries 4 + stage of pack 51. Each label gets its own copy of the name.
        ParseState mapTextPack = GameEngine.getOrLoadPage(51, false, view.world);
        ByteString mapStageName = (ByteString) GameEngine.getObject(4 + viewSession.stage, mapTextPack);
        Layer mapStageLabel = (Layer) GameEngine.getObject(80, mapPack);
        ByteString mapStageText = new ByteString();
        GameEngine.copy(mapStageName, mapStageText);
        GameEngine.setText(mapStageText, mapStageLabel);
        if (mapStageLabel.alignment != 0) {
            mapStageLabel.alignment = 0;
            GameEngine.invalidate(mapStageLabel);
        }
        view.active = true;
        // The three controls from pack 26 are attached to the two vehicle effects with behaviour
        // codes 7 and 1.
        GameEngine.applyBehavior(view.effect, 7, view.controls[0]);
        GameEngine.applyBehavior(view.effect, 1, view.controls[1]);
        GameEngine.applyBehavior(view.nextEffect, 1, view.controls[2]);
        view.mapMarkers = new int[24][3];
        // A type of -1 ends the marker list, and paint stops at the first one.
        for (int i = 0; i < 24; i++) {
            view.mapMarkers[i][0] = -1;
        }
        int markerCount = 0;
        int lane = 0;
        int laneCount = cam.laneCount;
        while (lane < laneCount) {
            int distance = 0;
            int length = 0;
            // Each lane is walked segment by segment from distance 0. A distanceToNextMarker of
            // Integer.MAX_VALUE means no further segment and moves on to the next lane. A length
            // of zero would never advance.
            while (true) {
                // builds Integer.MAX_VALUE byte by byte; a run of that length ends the lane
                int maxValue = 0;
                for (int b = 0; b < 4; b++) {
                    int shifted = maxValue << 8;
                    if (b != 0) {
                        maxValue = shifted | 0xff;
                    } else {
                        maxValue = shifted | 0x7f;
                    }
                }
                int atEnd;
                if (maxValue == length) {
                    atEnd = 1;
                } else {
                    atEnd = 0;
                }
                if (atEnd != 0) {
                    lane++;
                    break;
                }
                int tile = GameEngine.getMarkerAt(distance, lane, 1, cam);
                int markerType = -1;
                // Only tile kinds 1, 3, 15 and 17 get a minimap marker. The value stored is the
                // frame index in activeTable. At most 24 markers fit in the array.
                switch (tile) {
                    case 1:
                        markerType = 1;
                        break;
                    case 3:
                        markerType = 0;
                        break;
                    case 15:
                        markerType = 3;
                        break;
                    case 17:
                        markerType = 4;
                        break;
                    default:
                        break;
                }
                if (-1 != markerType) {
                    view.mapMarkers[markerCount][0] = markerType;
                    view.mapMarkers[markerCount][1] = lane;
                    view.mapMarkers[markerCount][2] = distance >> 10;
                    markerCount++;
                }
                length = GameEngine.distanceToNextMarker(distance, lane, false, cam);
                distance += length;
            }
        }
        // The HUD stage icon shows the frame for the current stage, and two HUD labels get copies
        // of the stage name.
        Effect stageIcon = (Effect) GameEngine.getObject(68, this.layout);
        GameEngine.selectFrame(session.stage, stageIcon);
        ParseState hudTextPack = GameEngine.getOrLoadPage(51, true, world);
        ByteString stageName = (ByteString) GameEngine.getObject(4 + session.stage, hudTextPack);
        ByteString stageTextA = new ByteString();
        GameEngine.copy(stageName, stageTextA);
        Layer stageLabelA = (Layer) GameEngine.getObject(71, this.layout);
        GameEngine.setText(stageTextA, stageLabelA);
        if (stageLabelA.alignment != 1) {
            stageLabelA.alignment = 1;
            GameEngine.invalidate(stageLabelA);
        }
        ByteString stageTextB = new ByteString();
        GameEngine.copy(stageName, stageTextB);
        Layer stageLabelB = (Layer) GameEngine.getObject(69, this.layout);
        GameEngine.setText(stageTextB, stageLabelB);
        if (stageLabelB.alignment != 1) {
            stageLabelB.alignment = 1;
            GameEngine.invalidate(stageLabelB);
        }
        // This pairs with finish, which sets loading before the scene goes away.
        world.loading = false;
        super.reset();
    }

    /**
     * Draws nothing until a canvas exists and onTick has run. The finished screen shows the
     * minimap, otherwise the scrolling track, and the dirty widgets are painted on top.
     */
    public void paint(SpriteRenderer renderer) {
        int hasCanvas;
        if (content != null) {
            hasCanvas = 1;
        } else {
            hasCanvas = 0;
        }
        if (hasCanvas != 0 && refreshed) {
            if (finished) {
                // minimap view
                GameState view = this.trackView;
                GameState2 raceSession = this.session;
                Camera cam = raceSession.camera;
                GameEngine racer = raceSession.engine;
                Layer timeLabel = view.backLayer;
                // backLayer shows the player's race time and layer shows the stored record, both
                // left-aligned.
                GameEngine.setText(GameEngine.formatDuration(racer.raceTime, view.world), timeLabel);
                Layer shownTime = view.backLayer;
                if (shownTime.alignment != 0) {
                    shownTime.alignment = 0;
                    GameEngine.invalidate(shownTime);
                }
                int record = raceSession.records[raceSession.stage][racer.vehicleType][0];
                Layer recordLabel = view.layer;
                GameEngine.setText(GameEngine.formatDuration(record, view.world), recordLabel);
                Layer shownRecord = view.layer;
                if (shownRecord.alignment != 0) {
                    shownRecord.alignment = 0;
                    GameEngine.invalidate(shownRecord);
                }
                // The scroll sprite moves from y 230 up to 10 as mapScroll goes from 0 to the last
                // full window, cam.length minus 1280 units. Halfway gives a ratio of 512, and 512
                // * 220 >> 10 = 110, so y is 120.
                GameEngine.setPosition(view.sprite.left,
                        (short) (230 - ((int) (((long) view.mapScroll << 10) / (cam.length - 1310720)) * 220 >> 10)),
                        view.sprite);
                view.bounds.paint(renderer);
                int w = 4 * view.laneCount;
                // Minimap lanes are 4 px wide and centred in 65 px, so 5 lanes give w 20 and mapLeft
                // 22.
                int mapLeft = 65 - w >> 1;
                short sx = (short) mapLeft;
                short sw = (short) w;
                // The window shows 1280 units, which is 1310720 in the << 10 scale. offset is kept
                // at most the last full window, so the lane runs never start past the end.
                int limit = cam.length - 1310720;
                int offset = view.mapScroll;
                int beyond;
                if (view.mapScroll > limit) {
                    beyond = 1;
                } else {
                    beyond = 0;
                }
                if (beyond != 0) {
                    offset = limit;
                }
                int lanes = cam.laneCount;
                for (int lane = 0; lane < lanes; lane++) {
                    int runStart = offset;
                    int y = 289;
                    // Runs are stacked upward from y 289 to 33, a 256 px box. Each height is the
                    // run length times width, rounded to whole pixels by adding 512 and
                    // shifting right by 10. Each rectangle is clipped to the box. distanceToTerrainChange must
                    // be positive for runStart to advance.
                    while (y > 33) {
                        int cutType = GameEngine.getTerrainAt(runStart, lane, cam);
                        int runLength = GameEngine.distanceToTerrainChange(runStart, lane, false, cam);
                        int cutHeight = view.width * (runLength >> 10) + 512 >> 10 << 10 >> 10;
                        short x0 = (short) (lane * 4 + sx);
                        short y0 = (short) (y - cutHeight);
                        int right = sx + sw;
                        int x1 = x0 + 4;
                        int y1 = y0 + (short) cutHeight;
                        if (sx > x0) {
                            x0 = sx;
                        }
                        if (33 > y0) {
                            y0 = 33;
                        }
                        if (right < x1) {
                            x1 = right;
                        }
                        if (289 < y1) {
                            y1 = 289;
                        }
                        // Minimap colours are palette entries 12 onward.
                        short[] color = view.palette[12 + cutType];
                        renderer.drawSprite(x0, y0, (short) (x1 - x0), (short) (y1 - y0), true, color[0], color[1], color[2]);
                        y -= cutHeight;
                        runStart += runLength;
                    }
                }
                for (int markerIndex = 0; markerIndex < 24; markerIndex++) {
                    int[] marker = view.mapMarkers[markerIndex];
                    int markerFrame = marker[0];
                    if (-1 == markerFrame) {
                        break;
                    }
                    int markerPos = marker[2];
                    // Markers store whole units, so they are compared with mapScroll >> 10. Only
                    // markers within the 1280-unit window are drawn.
                    if (markerPos >= view.mapScroll >> 10 && markerPos <= (view.mapScroll >> 10) + 1280) {
                        short[] pos = view.startPoint;
                        int screenX = marker[1] * 4 + sx - 4;
                        pos[0] = (short) screenX;
                        short[] pos2 = view.startPoint;
                        // Screen y counts up from the box bottom at 289 by the scaled distance,
                        // less 8.
                        int screenY = 289 - (view.width * (markerPos - (view.mapScroll >> 10)) >> 10) - 4 - 4;
                        pos2[1] = (short) screenY;
                        view.endPoint[0] = 11;
                        view.endPoint[1] = 11;
                        // clipRect trims the 11 by 11 icon to the map box. How far the start point
                        // moved becomes the offset into the frame.
                        GameEngine.clipRect(sx, (short) 33, sw, (short) 256, view.startPoint, view.endPoint);
                        GameEngine.drawFrameWithClip(renderer, view.activeTable, markerFrame, view.startPoint[0], view.startPoint[1], view.startPoint[0] - screenX,
                                view.startPoint[1] - screenY, view.endPoint[0], view.endPoint[1], false, view);
                    }
                }
                // The car uses frame 2 of the same table. carY places the player's distance
                // relative to mapScroll from the box bottom. carTop centres the 11 px icon on the
                // scaled length: a scaled length of 5 gives (11 - 5) >> 1 = 3, so the icon starts
                // 3 px above carY.
                int carIconX = mapLeft + racer.lane * 4 - 4;
                int carY = 289 + (view.width * (view.mapScroll - racer.distance >> 10) >> 10);
                int scale = view.width;
                int carLength = racer.data.stats[racer.vehicleType * 12 + 5];
                switch (5) {
                    case 9:
                        carLength += 128;
                        break;
                    case 10:
                    case 11:
                        carLength *= 10;
                        break;
                    default:
                        break;
                }
                short[] carPos = view.startPoint;
                int carTop = carY - (11 - (scale * carLength >> 10) >> 1);
                view.startPoint[0] = (short) carIconX;
                carPos[1] = (short) carTop;
                view.endPoint[0] = 11;
                view.endPoint[1] = 11;
                GameEngine.clipRect(sx, (short) 33, sw, (short) 256, view.startPoint, view.endPoint);
                GameEngine.drawFrameWithClip(renderer, view.activeTable, 2, view.startPoint[0], view.startPoint[1], view.startPoint[0] - carIconX, view.startPoint[1] - carTop,
                        view.endPoint[0], view.endPoint[1], false, view);
                // getScrollColumn packs the first visible lane in the low byte and the negated pixel
                // scroll in bits 8 to 19.
                int scroll = GameEngine.getScrollColumn(cam, racer);
                int firstLane = scroll & 0xff;
                // The outline marks the part of the track on screen. view.height scales the 240 px
                // track width across the lanes and view.width scales the 264 px track height along
                // them, both as parts of 1024, rounded by adding 512.
                int viewWidth = view.height * 240 + 512 >> 10 << 10 >> 10;
                short viewX = (short) (mapLeft + firstLane * 4
                        - ((-(scroll & 0xfff00) >> 8) * view.height + 512 >> 10 << 10 >> 10));
                int viewHeight = view.width * 264 + 512 >> 10 << 10 >> 10;
                short viewY = (short) (289 - viewHeight
                        - ((GameEngine.computeViewTop(racer, raceSession, raceSession.viewOffset) - view.mapScroll + 512 >> 10 << 10 >> 10)
                        * view.width >> 10));
                short viewW = (short) viewWidth;
                short viewH = (short) viewHeight;
                // The outline is clipped to the map box the same way as the lane runs, and skipped
                // when it lies fully outside.
                if (GameEngine.rectsIntersect(sx, (short) 33, sw, (short) 256, viewX, viewY, viewW, viewH)) {
                    int right = sx + sw;
                    int endX = viewX + viewW;
                    int endY = viewY + viewH;
                    if (sx > viewX) {
                        viewX = sx;
                    }
                    if (33 > viewY) {
                        viewY = 33;
                    }
                    if (right < endX) {
                        endX = right;
                    }
                    if (289 < endY) {
                        endY = 289;
                    }
                    renderer.drawSprite(viewX, viewY, (short) (endX - viewX), (short) (endY - viewY),
                            false, 0, 0, 0);
                }
                renderer.drawSprite((short) mapLeft, (short) 33, (short) w, (short) 256, false, 0, 0, 0);
                // Only widgets 0 and 5 paint over the minimap.
                this.dirtyFlags = 33;
            } else {
                // track view
                GameState view = this.trackView;
                GameState2 raceSession = this.session;
                Camera cam = raceSession.camera;
                GameEngine racer = raceSession.engine;
                Pool particles = raceSession.particles;
                // The scroll value gives the first visible lane and firstLaneX, that lane's screen
                // x, which is 0 or negative.
                int scroll = GameEngine.getScrollColumn(cam, racer);
                int firstLane = scroll & 0xff;
                int firstLaneX = -(scroll & 0xfff00) >> 8;
                // The shake adds 0 to 8 px. On lane 0 it is negated, so the first column still
                // starts at or left of x 0.
                if (view.shakeTime > 0) {
                    int shake = GameEngine.randomShort((short) 0, (short) 8);
                    if (firstLane == 0) {
                        shake = -shake;
                    }
                    firstLaneX += shake;
                }
                int viewX = 20 * firstLane - firstLaneX;
                int viewTop = GameEngine.computeViewTop(racer, raceSession, raceSession.viewOffset);
                // dy is the top of the lowest ring row on screen, lowered below 292 by the view's
                // position inside its 20-unit row. At 1234 units, 1234 % 20 = 14, so dy is 286,
                // and each row above is drawn 20 px higher.
                int dy = 292 + (viewTop >> 10) % 20 - 20;
                int drawX = firstLaneX;
                int laneCount = cam.laneCount;
                // Columns are drawn from the first visible lane rightward, 20 px each, until a
                // column would start at 240.
                for (int col = firstLane; col < laneCount; col++) {
                    int rowY = dy;
                    int ringSlot = view.ringStart;
                    int trackRow = view.ringDistance;
                    for (int row = 0; row < 17; row++) {
                        int slotAfter = ringSlot + 1;
                        if (slotAfter >= 20) {
                            slotAfter -= 20;
                        }
                        int nextRingSlot = slotAfter;
                        int tileGroupLength = 1;
                        int[] column = view.surfaceRing[col];
                        // merge consecutive rows of the same surface into one run
                        while (column[ringSlot] == column[nextRingSlot]) {
                            ringSlot = nextRingSlot;
                            int after = nextRingSlot + 1;
                            if (after >= 20) {
                                after -= 20;
                            }
                            nextRingSlot = after;
                            rowY -= 20;
                            tileGroupLength++;
                            if (++row == 18) {
                                break;
                            }
                        }
                        int cutLength = tileGroupLength * 20;
                        int cutType = column[ringSlot];
                        int cellX = drawX;
                        int startY = rowY;
                        int cellSeed = col + trackRow;
                        // Types with cells draw art for each row. Other types fill one colour
                        // rectangle for the whole run, clipped to the track area: x 0 to 240 and y
                        // 28 to 292.
                        if (view.cellCounts[cutType] > 0) {
                            // One 20 px cell is drawn per row of the run. cellSeed rises by 20 so
                            // that each row hashes its own variant.
                            for (int rowOffset = cutLength - 20; rowOffset >= 0; rowOffset -= 20) {
                                GameEngine.drawImageInView(renderer, view.cellGrid[cutType][GameEngine.randomInRange(0,
                                        view.cellCounts[cutType] - 1, cellSeed, view.world)], cellX, startY + rowOffset, 20, 20,
                                        0, 0, view);
                                cellSeed += 20;
                            }
                        } else {
                            short[] color = view.palette[0 + cutType];
                            short rectX = (short) drawX;
                            short rectY = (short) rowY;
                            short rectW = (short) 20;
                            short rectH = (short) cutLength;
                            if (GameEngine.rectsIntersect(rectX, rectY, rectW, rectH, (short) 0, (short) 28, (short) 240, (short) 264)) {
                                int rectRight = rectX + rectW;
                                int rectBottom = rectY + rectH;
                                if (rectX < 0) {
                                    rectX = 0;
                                }
                                if (28 > rectY) {
                                    rectY = 28;
                                }
                                if (240 < rectRight) {
                                    rectRight = 240;
                                }
                                if (292 < rectBottom) {
                                    rectBottom = 292;
                                }
                                renderer.drawSprite(rectX, rectY, (short) (rectRight - rectX), (short) (rectBottom - rectY), true,
                                        color[0], color[1], color[2]);
                            }
                        }
                        ringSlot = nextRingSlot;
                        rowY -= 20;
                        // trackRow follows the scroll row of the next run, so the hashes stay tied to
                        // track position.
                        trackRow += cutLength;
                    }
                    drawX += 20;
                    if (drawX >= 240) {
                        break;
                    }
                }
                // The border pass starts one lane to the left when there is one. It continues to
                // columns starting below 280, whose left borders at x - 38 can reach back over
                // 240.
                int firstCol = firstLane;
                int edgeX = firstLaneX;
                int lastCol = cam.laneCount;
                if (firstLane > 0) {
                    firstCol = firstLane - 1;
                    edgeX -= 20;
                }
                for (int col = firstCol; col < lastCol; col++) {
                    // The pass starts one ring slot before ringStart, one row below the tile pass,
                    // so that row's borders are drawn as well.
                    int firstSlot = view.ringStart - 1;
                    if (firstSlot < 0) {
                        firstSlot += 20;
                    }
                    int ringSlot = firstSlot;
                    int rowY = dy + 20;
                    // edgeSeed rises by 20 per row before use, so each row of each lane gets its
                    // own variant.
                    int edgeSeed = col + view.ringDistance;
                    for (int row = 0; row < 17; row++) {
                        int slotAfter = ringSlot + 1;
                        if (slotAfter >= 20) {
                            slotAfter -= 20;
                        }
                        int nextRingSlot = slotAfter;
                        edgeSeed += 20;
                        int cutType = view.surfaceRing[col][ringSlot];
                        if (cutType != -1) {
                            // The type's edge style from reset picks the border. Style 1 uses a
                            // single edge cell, style 2 side borders from a frame table, and style
                            // 3 borders ahead and behind from a frame table.
                            switch (view.edgeStyles[cutType]) {
                                case 1:
                                    {
                                        int totalLanes = cam.laneCount;
                                        int x = edgeX;
                                        int y = rowY;
                                        int lane = col;
                                        int slot = ringSlot;
                                        // Style 1 draws parts of the edge cell over each lower
                                        // neighbour: above for the row ahead, below for the row
                                        // behind, and to the left and right. A wobble of -3 to 1
                                        // makes each part 8 to 12 px deep.
                                        int wobble = GameEngine.randomInRange(-3, 1, edgeSeed, view.world);
                                        int before = ringSlot - 1;
                                        if (before < 0) {
                                            before += 20;
                                        }
                                        int prevSlot = before;
                                        int after = slot + 1;
                                        if (after >= 20) {
                                            after -= 20;
                                        }
                                        int[] column = view.surfaceRing[lane];
                                        int prevType = column[prevSlot];
                                        byte[] heights = view.tileHeights;
                                        int type = column[slot];
                                        byte tileHeight = heights[type];
                                        Cell edgeCell = view.cells[type][0];
                                        if (tileHeight > view.tileHeights[column[after]]) {
                                            GameEngine.drawImageInView(renderer, edgeCell, (short) x - 1, (short) y - 11 - wobble, 22,
                                                    11 + wobble, 0, 0, view);
                                        }
                                        if (prevType != -1 && tileHeight > view.tileHeights[prevType]) {
                                            GameEngine.drawImageInView(renderer, edgeCell, (short) x - 1, (short) (y + 20), 22,
                                                    (short) (11 + wobble), 0, 11 - wobble, view);
                                        }
                                        if (lane > 0 && tileHeight > view.tileHeights[view.surfaceRing[lane - 1][slot]]) {
                                            GameEngine.drawImageInView(renderer, edgeCell, (short) x - 11 - wobble, (short) (y - 1),
                                                    (short) (11 + wobble), 22, 0, 0, view);
                                        }
                                        if (lane < totalLanes - 1 && tileHeight > view.tileHeights[view.surfaceRing[lane + 1][slot]]) {
                                            GameEngine.drawImageInView(renderer, edgeCell, (short) x + 20, (short) y - 1, 11 + wobble,
                                                    22, 11 - wobble, 0, view);
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        int x = edgeX;
                                        int y = rowY;
                                        int lane = col;
                                        int slot = ringSlot;
                                        int seed = edgeSeed;
                                        int before = ringSlot - 1;
                                        if (before < 0) {
                                            before += 20;
                                        }
                                        int prevSlot = before;
                                        int after = slot + 1;
                                        if (after >= 20) {
                                            after -= 20;
                                        }
                                        int nextSlot = after;
                                        int type = view.surfaceRing[lane][slot];
                                        if (type < 0) {
                                            break;
                                        }
                                        int leftFlag;
                                        if (lane == 0) {
                                            leftFlag = 1;
                                        } else {
                                            leftFlag = 0;
                                        }
                                        int atLeft = leftFlag;
                                        int rightFlag;
                                        if (lane == view.laneCount - 1) {
                                            rightFlag = 1;
                                        } else {
                                            rightFlag = 0;
                                        }
                                        int atRight = rightFlag;
                                        int leftType = 0;
                                        int leftNext = atLeft;
                                        int leftSame = atLeft;
                                        int leftPrev = atLeft;
                                        if (atLeft == 0) {
                                            int[] neighbour = view.surfaceRing[lane - 1];
                                            leftType = neighbour[slot];
                                            int sameNext;
                                            if (neighbour[nextSlot] == type) {
                                                sameNext = 1;
                                            } else {
                                                sameNext = 0;
                                            }
                                            leftNext = sameNext;
                                            int same;
                                            if (leftType == type) {
                                                same = 1;
                                            } else {
                                                same = 0;
                                            }
                                            leftSame = same;
                                            int samePrev;
                                            if (neighbour[prevSlot] == type) {
                                                samePrev = 1;
                                            } else {
                                                samePrev = 0;
                                            }
                                            leftPrev = samePrev;
                                        }
                                        FrameTable border = view.tableSlots[type];
                                        // The frame table is split in half: one eighth of its data
                                        // length gives the count, which is then halved. With 64
                                        // bytes that is 4, so variant is 0 to 3 and mirrored is 4
                                        // to 7. The mirrored frame serves left borders and the
                                        // variant right ones.
                                        int half = border.data.length >> 3 >> 1;
                                        int variant = GameEngine.randomInRange(0, half - 1, seed, view.world);
                                        int mirrored = half + variant;
                                        short mirroredWidth = GameEngine.getFrameWidth(mirrored, border);
                                        short variantWidth = GameEngine.getFrameWidth(variant, border);
                                        byte tileHeight = view.tileHeights[type];
                                        // A left border is drawn when the left neighbour has
                                        // another type and is lower, or at lane 0. Its shape
                                        // depends on whether the neighbour matches this type ahead
                                        // and behind. Both gives a straight edge of two 10 px
                                        // halves, one gives a slant built from offsets 13 and 7,
                                        // and neither gives one frame shifted by up to 3.
                                        if (leftSame == 0 && (atLeft != 0 || tileHeight > view.tileHeights[leftType])) {
                                            if (leftNext != 0 && leftPrev != 0) {
                                                int edge = x - 25 - 13;
                                                GameEngine.drawFrame(renderer, border, mirrored, edge, y, 0, 10,
                                                        mirroredWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, edge, y + 10, 0, 10,
                                                        mirroredWidth, 10, view);
                                            } else if (leftNext != 0) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 25 - 13, y, 0, 10,
                                                        mirroredWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 25 - 7, y + 10, 0,
                                                        10, mirroredWidth, 10, view);
                                            } else if (leftPrev != 0) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 25 - 7, y, 0, 0,
                                                        mirroredWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 25 - 13, y + 10, 0,
                                                        0, mirroredWidth, 10, view);
                                            } else {
                                                GameEngine.drawFrame(renderer, border, mirrored,
                                                        x - 25 + GameEngine.randomInRange(-3, 0, seed, view.world), y, 0, 0,
                                                        GameEngine.getFrameWidth(mirrored, border),
                                                        GameEngine.getFrameHeight(mirrored, border), view);
                                            }
                                        }
                                        int rightType = 0;
                                        int rightNext = atRight;
                                        int rightSame = atRight;
                                        int rightPrev = atRight;
                                        if (atRight == 0) {
                                            int[] neighbour = view.surfaceRing[lane + 1];
                                            rightType = neighbour[slot];
                                            int sameNext;
                                            if (neighbour[nextSlot] == type) {
                                                sameNext = 1;
                                            } else {
                                                sameNext = 0;
                                            }
                                            rightNext = sameNext;
                                            int same;
                                            if (rightType == type) {
                                                same = 1;
                                            } else {
                                                same = 0;
                                            }
                                            rightSame = same;
                                            int samePrev;
                                            if (neighbour[prevSlot] == type) {
                                                samePrev = 1;
                                            } else {
                                                samePrev = 0;
                                            }
                                            rightPrev = samePrev;
                                        }
                                        // Right borders follow the same rules, using the variant
                                        // frame.
                                        if (rightSame == 0 && (atRight != 0 || tileHeight > view.tileHeights[rightType])) {
                                            if (rightNext != 0 && rightPrev != 0) {
                                                int edge = x + 13;
                                                GameEngine.drawFrame(renderer, border, variant, edge, y, 0, 10,
                                                        variantWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, variant, edge, y + 10, 0, 10,
                                                        variantWidth, 10, view);
                                            } else if (rightNext != 0) {
                                                GameEngine.drawFrame(renderer, border, variant, x + 20 - 25 + 13, y, 0,
                                                        10, variantWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, variant, x + 20 - 25 + 7, y + 10,
                                                        0, 10, variantWidth, 10, view);
                                            } else if (rightPrev != 0) {
                                                GameEngine.drawFrame(renderer, border, variant, x + 20 - 25 + 7, y, 0,
                                                        0, variantWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, variant, x + 20 - 25 + 13,
                                                        y + 10, 0, 0, variantWidth, 10, view);
                                            } else {
                                                GameEngine.drawFrame(renderer, border, variant,
                                                        x + 20 - 25 + GameEngine.randomInRange(0, 3, seed, view.world), y, 0, 0,
                                                        GameEngine.getFrameWidth(variant, border),
                                                        GameEngine.getFrameHeight(variant, border), view);
                                            }
                                        }
                                        // On the outermost lanes, caps are added where the row
                                        // ahead or behind has another type. Lane 0 uses the
                                        // variant frame and the last lane the mirrored one, and a
                                        // cap ahead ends the case.
                                        int[] column = view.surfaceRing[lane];
                                        if (atLeft != 0) {
                                            if (column[nextSlot] != type) {
                                                GameEngine.drawFrame(renderer, border, variant, x - 13, y - 20, 0, 0,
                                                        variantWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, variant, x - 7, y - 20 + 10, 0,
                                                        0, variantWidth, 10, view);
                                                break;
                                            }
                                            if (column[prevSlot] != type) {
                                                GameEngine.drawFrame(renderer, border, variant, x - 7, y + 20, 0, 0,
                                                        variantWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, variant, x - 13, y + 20 + 10, 0,
                                                        0, variantWidth, 10, view);
                                            }
                                            break;
                                        }
                                        if (atRight != 0) {
                                            if (column[nextSlot] != type) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 7, y - 20, 0, 0,
                                                        mirroredWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 13, y - 20 + 10, 0,
                                                        0, mirroredWidth, 10, view);
                                                break;
                                            }
                                            if (column[prevSlot] != type) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 13, y + 20, 0, 0,
                                                        mirroredWidth, 10, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x - 7, y + 20 + 10, 0,
                                                        0, mirroredWidth, 10, view);
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        int x = edgeX;
                                        int y = rowY;
                                        int lane = col;
                                        int slot = ringSlot;
                                        int seed = edgeSeed;
                                        int before = ringSlot - 1;
                                        if (before < 0) {
                                            before += 20;
                                        }
                                        int prevSlot = before;
                                        int after = slot + 1;
                                        if (after >= 20) {
                                            after -= 20;
                                        }
                                        int nextSlot = after;
                                        int type = view.surfaceRing[lane][slot];
                                        if (type < 0) {
                                            break;
                                        }
                                        int leftFlag;
                                        if (lane == 0) {
                                            leftFlag = 1;
                                        } else {
                                            leftFlag = 0;
                                        }
                                        int atLeft = leftFlag;
                                        int rightFlag;
                                        if (lane == view.laneCount - 1) {
                                            rightFlag = 1;
                                        } else {
                                            rightFlag = 0;
                                        }
                                        int atRight = rightFlag;
                                        // Style 3 compares heights, not types. A row behind or
                                        // ahead with another height, or an empty slot, gets a
                                        // border: the variant frame behind, the mirrored frame
                                        // ahead. Whether the left and right neighbours share the
                                        // height chooses a full frame, a frame split into 10 px
                                        // halves at offsets 7 and 13, or a frame shifted by up to
                                        // 3.
                                        byte tileHeight = view.tileHeights[type];
                                        int nextType = view.surfaceRing[lane][nextSlot];
                                        int nextFlag;
                                        if (nextType != -1 && view.tileHeights[nextType] == tileHeight) {
                                            nextFlag = 1;
                                        } else {
                                            nextFlag = 0;
                                        }
                                        int flatNext = nextFlag;
                                        int flatRight;
                                        if (atRight != 0) {
                                            flatRight = 1;
                                        } else {
                                            int same;
                                            if (view.tileHeights[view.surfaceRing[lane + 1][slot]] == tileHeight) {
                                                same = 1;
                                            } else {
                                                same = 0;
                                            }
                                            flatRight = same;
                                        }
                                        int prevType = view.surfaceRing[lane][prevSlot];
                                        int prevFlag;
                                        if (prevType != -1 && view.tileHeights[prevType] == tileHeight) {
                                            prevFlag = 1;
                                        } else {
                                            prevFlag = 0;
                                        }
                                        int flatPrev = prevFlag;
                                        int flatLeft;
                                        if (atLeft != 0) {
                                            flatLeft = 1;
                                        } else {
                                            int same;
                                            if (view.tileHeights[view.surfaceRing[lane - 1][slot]] == tileHeight) {
                                                same = 1;
                                            } else {
                                                same = 0;
                                            }
                                            flatLeft = same;
                                        }
                                        FrameTable border = view.tableSlots[type];
                                        int half = border.data.length >> 3 >> 1;
                                        int variant = GameEngine.randomInRange(0, half - 1, seed, view.world);
                                        int mirrored = half + variant;
                                        short variantHeight = GameEngine.getFrameHeight(variant, border);
                                        short mirroredHeight = GameEngine.getFrameHeight(mirrored, border);
                                        if (flatPrev == 0) {
                                            if (flatRight == 0 && flatLeft == 0) {
                                                GameEngine.drawFrame(renderer, border, variant, x, y - 13, 0, 0,
                                                        GameEngine.getFrameWidth(variant, border),
                                                        GameEngine.getFrameHeight(variant, border), view);
                                            } else if (flatRight == 0) {
                                                GameEngine.drawFrame(renderer, border, variant, x, y - 7, 0, 0, 10,
                                                        variantHeight, view);
                                                GameEngine.drawFrame(renderer, border, variant, x + 10, y - 13, 0, 0,
                                                        10, variantHeight, view);
                                            } else if (flatLeft == 0) {
                                                GameEngine.drawFrame(renderer, border, variant, x, y - 13, 10, 0, 10,
                                                        variantHeight, view);
                                                GameEngine.drawFrame(renderer, border, variant, x + 10, y - 7, 10, 0,
                                                        10, variantHeight, view);
                                            } else {
                                                GameEngine.drawFrame(renderer, border, variant, x,
                                                        y + GameEngine.randomInRange(-3, 3, seed, view.world), 0, 0,
                                                        GameEngine.getFrameWidth(variant, border),
                                                        GameEngine.getFrameHeight(variant, border), view);
                                            }
                                        }
                                        if (flatNext == 0) {
                                            if (flatRight == 0 && flatLeft == 0) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x, y - 13, 0, 0,
                                                        GameEngine.getFrameWidth(mirrored, border),
                                                        GameEngine.getFrameHeight(mirrored, border), view);
                                                break;
                                            }
                                            if (flatRight == 0) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x, y - 13, 0, 0, 10,
                                                        mirroredHeight, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x + 10, y - 7, 0, 0,
                                                        10, mirroredHeight, view);
                                                break;
                                            }
                                            if (flatLeft == 0) {
                                                GameEngine.drawFrame(renderer, border, mirrored, x, y - 7, 10, 0, 10,
                                                        mirroredHeight, view);
                                                GameEngine.drawFrame(renderer, border, mirrored, x + 10, y - 13, 10, 0,
                                                        10, mirroredHeight, view);
                                                break;
                                            }
                                            GameEngine.drawFrame(renderer, border, mirrored, x,
                                                    GameEngine.randomInRange(-3, 3, seed, view.world) + (y - 20), 0, 0,
                                                    GameEngine.getFrameWidth(mirrored, border),
                                                    GameEngine.getFrameHeight(mirrored, border), view);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        ringSlot = nextRingSlot;
                        rowY -= 20;
                    }
                    edgeX += 20;
                    if (edgeX >= 280) {
                        break;
                    }
                }
                // Layer 0 of the tiles is drawn under the vehicles and layer 1 over them. The
                // rival is drawn only while its timer is 0 or below.
                GameEngine.drawTiles(renderer, firstLaneX, dy, firstLane, cam, raceSession.clock, 0, view);
                GameEngine.drawVehicle(renderer, viewX, viewTop, particles, raceSession.tables, racer, true, view);
                int rivalVisible;
                if (raceSession.rivalTimer <= 0) {
                    rivalVisible = 1;
                } else {
                    rivalVisible = 0;
                }
                if (rivalVisible != 0) {
                    GameEngine.drawVehicle(renderer, viewX, viewTop, particles, raceSession.tables, raceSession.rival, false, view);
                }
                GameEngine.drawTiles(renderer, firstLaneX, dy, firstLane, cam, raceSession.clock, 1, view);
            }
            // Widgets paint last, over the track or minimap. Only those with their bit set and
            // marked visible are painted.
            for (int i = 0; i < 14; i++) {
                if ((this.dirtyFlags & 1 << i) > 0) {
                    Container part = this.widgets[i];
                    if (part != null && part.visible) {
                        part.paint(renderer);
                    }
                }
            }
            // 5982 is 0x175e, which marks widgets 1 to 4, 6, 8 to 10 and 12 for the next frame.
            // Since every paint resets the mask to this value, those widgets paint on each track
            // frame. Widgets 0 and 5 paint again only after onTick ORs in 0x147f or 0x20.
            this.dirtyFlags = 5982;
        }
    }

}
