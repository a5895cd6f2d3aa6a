import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameEngine {
    public int checkpointIndex;
    public int energy;
    public static String midiError;
    public int turnDirection;
    public static String versionText;
    public int drawOffsetX;
    public int idleTime;
    public static boolean running = true;
    public int direction;
    public int boostTimer;
    public static int[] scoreTable;
    public int jumpHeight;
    public static int pendingAction = 0;
    public boolean landed;
    public int crashTimer;
    public int vehicle;
    public int stateDuration;
    public int drawOffsetY;
    public static int selection;
    public static int[] progressTable;

    public static void closeStream(ByteStream byteStream) {
        if (byteStream.writeMode != 0) {
            // The first 4 bytes hold the checksum, so the CRC covers only the bytes after them and
            // is then written back at offset 0. Rewinding first matters: writeInt writes at the
            // current position.
            int crc = (int) crc32(byteStream.buffer, 4, byteStream.size - 4);
            byteStream.position = 0;
            writeInt(crc, byteStream);
            accessRecord(byteStream.name, byteStream.buffer, byteStream.size, true);
        }
        // Clearing buffer and name leaves the stream unusable after closing, whether or not
        // anything was saved.
        byteStream.buffer = null;
        byteStream.name = null;
    }

    public static void writeInt(int value, ByteStream stream) {
        byte[] buf = stream.scratch;
        buf[0] = (byte) (255 & value >> 24);
        buf[1] = (byte) (255 & value >> 16);
        buf[2] = (byte) (255 & value >> 8);
        buf[3] = (byte) (255 & value);
        writeBytes(buf, 4, stream);
    }

    public static byte readByte(ByteStream stream) {
        return stream.buffer[stream.position++];
    }

    /**
     * There is no capacity check: writing past buffer.length throws from arraycopy. Writing past
     * size grows both size and limit to the new position.
     */
    public static int writeBytes(byte[] input, int length, ByteStream stream) {
        System.arraycopy(input, 0, stream.buffer, stream.position, length);
        stream.position += length;
        if (stream.position > stream.size) {
            stream.limit = stream.size = stream.position;
        }
        return length;
    }

    /**
     * Big-endian, the reverse of writeInt. The caller must ensure 4 bytes remain in buffer.
     */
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
     * Standard CRC-32 (reflected polynomial 0xEDB88320, initial value and final XOR all ones). The
     * 256-entry table is rebuilt on every call. The result always fits in 32 bits, so the int cast
     * in closeStream keeps every bit.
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
            // input[i] is a signed byte and sign-extends, but the & 0xFF keeps only the low 8 bits
            // for the table index.
            checksum = table[(int) (checksum ^ input[i]) & 0xFF] ^ checksum >> 8;
        }
        return checksum ^ 4294967295L;
    }

    public static int getScaledField(int column, int row, ByteTable table) {
        if (1 == column) {
            return table.values[7 * row + column] * 50;
        }
        return table.values[7 * row + column];
    }

    public static void loadTables(ByteTable table) {
        ParseState pack = getOrLoadPage(27, false, (GameWorld) dakarState.world);
        table.values = (byte[]) getRef(0, pack);
        table.factors = (byte[]) getRef(1, pack);
        table.offsets = (byte[]) getRef(2, pack);
        table.frames = (byte[]) getRef(3, pack);
        table.extras = (byte[]) getRef(4, pack);
        table.limits = (byte[]) getRef(5, pack);
    }

    /**
     * Past the last segment, the last segment's type is returned, so terrainEnd[row] must be at
     * least 1.
     */
    public static int getTerrainAt(int position, int row, Camera track) {
        int column = position >> 10;
        int end = track.terrainOrigin[row];
        int index = track.terrainFirst[row];
        int last = track.terrainEnd[row];
        for (; index < last; index++) {
            byte segment = track.terrainSegments[row][index];
            end += 20 * (segment & track.lengthMask);
            if (column < end) {
                return track.terrainTypes[(segment & track.typeMask) >> track.typeShift];
            }
        }
        return track.terrainTypes[(track.terrainSegments[row][track.terrainEnd[row] - 1] & track.typeMask) >> track.typeShift];
    }

    /**
     * Positions are fixed point with 10 fractional bits. Segment lengths are in units of 20
     * columns. The last segment is never tested as a marker. When limited, the search stops at the
     * first marker more than 528 columns (540672 = 528 << 10) ahead.
     */
    public static int distanceToNextMarker(int position, int row, boolean limited, Camera track) {
        int start = track.markerOrigin[row] << 10;
        int last = track.markerEnd[row] - 1;
        byte[] segments = track.markerSegments[row];
        for (int index = track.markerFirst[row]; index < last; index++) {
            byte segment = segments[index];
            boolean marked = (segment & track.markerMask) >> track.markerShift != 0;
            if (marked) {
                int gap = start - position;
                if (limited && gap > 540672) {
                    break;
                }
                if (position < start) {
                    return gap;
                }
            }
            // The shift binds after the multiply: (20 * length) << 10.
            start += 20 * (segment & track.markerLengthMask) << 10;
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

    /**
     * section is 1-based here. Each section has 6 bytes: 3 pairs of (first, second). Example:
     * section 2, index 1, first false reads byte 6 + 2 + 1 = 9, times 5000.
     */
    public static int getCourseParameter(int index, int section, boolean first, Camera track) {
        byte[] parameters = track.parameters;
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
     * Unlike getCourseParameter, this uses track.section directly as the row, and key 7 maps to
     * byte 0 of that row.
     */
    public static int getCourseSetting(int key, Camera track) {
        return track.parameters[6 * track.section + (key - 7)];
    }

    /**
     * Past the last segment, the last segment's marker is kept. Mode 1 returns tile property 0 of
     * the marker instead of the marker itself.
     */
    public static int getMarkerAt(int position, int row, int mode, Camera track) {
        int column = position >> 10;
        int marker = (track.markerSegments[row][track.markerEnd[row] - 1] & track.markerMask) >> track.markerShift;
        int end = track.markerOrigin[row];
        int index = track.markerFirst[row];
        int last = track.markerEnd[row];
        byte[] segments = track.markerSegments[row];
        for (; index < last; index++) {
            byte segment = segments[index];
            end += 20 * (segment & track.markerLengthMask);
            if (column < end) {
                marker = (segment & track.markerMask) >> track.markerShift;
                break;
            }
        }
        if (mode == 1) {
            return getTileProperty(marker, 0, track);
        }
        return marker;
    }

    /**
     * A "change" is a segment boundary ahead of position whose terrain differs from the terrain at
     * position. Boundaries behind position give a negative gap, so they never trigger the limited
     * break.
     */
    public static int distanceToTerrainChange(int position, int row, boolean limited, Camera track) {
        int terrain = getTerrainAt(position, row, track);
        int start = track.terrainOrigin[row] << 10;
        int last = track.terrainEnd[row] - 1;
        for (int index = track.terrainFirst[row]; index < last; index++) {
            int next = start + (20 * (track.terrainSegments[row][index] & track.lengthMask) << 10);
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

    /**
     * Six bytes per tile. Property 3 is returned times 16. Bytes are signed, so other properties
     * range from -128 to 127.
     */
    public static int getTileProperty(int tile, int property, Camera track) {
        byte value = track.tileProperties[tile * 6 + property];
        int shift;
        if (3 == property) {
            shift = 4;
        } else {
            shift = 0;
        }
        return value << shift;
    }

    /**
     * Takes the first dead slot of the 12. Otherwise it overwrites the live particle with the
     * least life under 1400. If every life is at least 1400, slot 0 is reused.
     */
    public static void spawnParticle(int frame, int x, int y, int velocityX, int velocityY, int life, Pool pool) {
        int shortest = 1400;
        int slot = 0;
        for (int index = 0; index < 12; index++) {
            if (pool.arr[index].life <= 0) {
                initParticle(frame, x, y, velocityX, velocityY, life, pool.arr[index]);
                return;
            }
            if (pool.arr[index].life < shortest) {
                shortest = pool.arr[index].life;
                slot = index;
            }
        }
        initParticle(frame, x, y, velocityX, velocityY, life, pool.arr[slot]);
    }

    /**
     * Speed is clamped to 68..179 pixels, and the view sits 46 to 103 pixels above the vehicle.
     * Example: at 179, 46 + 92 * 111 / 179 = 103.
     */
    public static int computeViewTop(GameEngine engine, GameState2 stage, int floor) {
        int speedUnits = engine.speed >> 10;
        int clamped = speedUnits;
        if (speedUnits > 179) {
            clamped = 179;
        } else if (speedUnits < 68) {
            clamped = 68;
        }
        int top = engine.posY - (46 + 92 * (clamped - 68) / 179 << 10);
        if (top < 0) {
            top = 0;
        }
        int limit = stage.terrain.top;
        int maxTop = limit - 372736;
        boolean above = top > maxTop;
        // In mode 9, when above the cap but floor is at or under the cap, the else branch applies
        // and lowers top to the floor.
        if (above && 9 != engine.mode || above && 9 == engine.mode && floor > maxTop >> 10) {
            top = limit - 372736;
        } else if (9 == engine.mode) {
            int floorPosition = floor << 10;
            if (floorPosition < top) {
                top = floorPosition;
            }
        }
        return top;
    }

    /**
     * Returns (pixel offset << 8) | first column. Example: column 175 gives first 2, offset 15, so
     * 0x0F02. Near the end the view locks to the last 12 columns. Up to column 120 it stays at 0.
     */
    public static int getScrollColumn(Camera track, GameEngine engine) {
        int column = engine.posX >> 10;
        int columns = track.columnCount;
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
     * The row buffer is circular with 20 rows. Drawing starts one row below tileRowOffset and
     * moves up 17 rows. It starts one column early so a partly scrolled column is still covered,
     * and it stops once x passes 260 (screen width 240 plus one tile).
     */
    public static void drawTiles(SpriteRenderer graphics, int screenX, int screenY, int startColumn, Camera track, int time, int layer, GameState scene) {
        int x = screenX + 0;
        int columns = track.columnCount;
        if (startColumn > 0) {
            startColumn--;
            x -= 20;
        }
        for (int column = startColumn; column < columns; column++) {
            int y = screenY + 20;
            int previous = scene.tileRowOffset - 1;
            if (previous < 0) {
                previous += 20;
            }
            int row = previous;
            for (int step = 0; step < 17; step++) {
                int next = row + 1;
                if (next >= 20) {
                    next -= 20;
                }
                int tile = scene.tiles[column][row];
                if (tile >= 0 && getTileProperty(tile, 0, track) != 0
                        && (layer == 0 && getTileProperty(tile, 2, track) == 0 || layer == 1 && getTileProperty(tile, 2, track) == 1)) {
                    int firstFrame = getTileProperty(tile, 4, track);
                    if (firstFrame != -1) {
                        int frameCount = getTileProperty(tile, 5, track);
                        int frameDelay = getTileProperty(tile, 3, track);
                        int frame;
                        if (frameDelay != 0) {
                            // frameCount (property 5) must be nonzero for animated and random
                            // tiles, or this divides by zero.
                            frame = (time + (row << 3) * (column << 2)) / frameDelay % frameCount;
                        } else {
                            frame = randomRange(0, frameCount - 1, (column + 1) * row, scene.random);
                        }
                        FrameTable sheet = scene.tileSheets[getTileProperty(tile, 1, track)];
                        int index = firstFrame + frame;
                        drawFrame(graphics, sheet, index, x - 20, y - 20, 0, 0, frameWidth(index, sheet), frameHeight(index, sheet), scene);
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
     * scene.clipPosition and scene.clipSize are shared scratch, overwritten by every draw.
     */
    public static void drawFrameWithClip(SpriteRenderer graphics, FrameTable sheet, int frame, int x, int y, int srcX, int srcY, int width, int height, boolean clip, GameState scene) {
        int base = frame << 3;
        Cell image = sheet.image;
        short[] frames = sheet.frames;
        short left = (short) (x + frames[base + 4]);
        short top = (short) (y + frames[base + 5]);
        int sourceX = frames[base + 0] + srcX;
        int sourceY = frames[base + 1] + srcY;
        scene.clipPosition[0] = left;
        scene.clipPosition[1] = top;
        scene.clipSize[0] = (short) width;
        scene.clipSize[1] = (short) height;
        if (clip) {
            // The view rectangle is x 0..240, y 28..292.
            clipRect((short) 0, (short) 28, (short) 240, (short) 264, scene.clipPosition, scene.clipSize);
        }
        short clippedX = scene.clipPosition[0];
        short clippedY = scene.clipPosition[1];
        short clippedWidth = scene.clipSize[0];
        short clippedHeight = scene.clipSize[1];
        if (clip && (clippedX > 240 || clippedY > 292 || clippedX + clippedWidth < 0 || clippedY + clippedHeight < 28)) {
            return;
        }
        // The source is shifted by however far clipping moved the destination corner.
        drawImageClipped(image, clippedX, clippedY, (short) (sourceX + (scene.clipPosition[0] - left)),
                (short) (sourceY + (scene.clipPosition[1] - top)), clippedWidth, clippedHeight, graphics);
    }

    /**
     * Draw order is shadow, back particles, vehicle, front particles. Screen y is 292 minus the
     * world height, so up is negative.
     */
    public static void drawVehicle(SpriteRenderer graphics, int viewX, int viewY, Pool particles, ByteTable table, GameEngine engine, boolean withParticles, GameState scene) {
        int currentState = engine.state;
        int animation = currentState;
        int animationTime = engine.stateTime;
        int frame = -1;
        int vehicleType = engine.vehicle;
        scene.clipPosition[0] = 0;
        scene.clipPosition[1] = 0;
        short[] origin = scene.clipPosition;
        setOffsets(origin[0], origin[1], scene.vehiclePose);
        short[] shadowOrigin = scene.clipPosition;
        setOffsets(shadowOrigin[0], shadowOrigin[1], scene.shadowPose);
        if (currentState == 2) {
            // In state 2, animation time is rescaled so the whole state duration plays limits[...]
            // * 50 ticks of animation.
            animationTime = table.limits[27 * engine.vehicle + 2] * 50 * engine.stateTime / engine.stateDuration;
        }
        // An untimed landed vehicle, idle or in states 23..26 past their limit, switches to idle
        // animation 20 driven by idleTime.
        if (engine.landed) {
            boolean timed = engine.stateDuration != 0;
            if (!timed && (currentState == 0 || currentState >= 23 && currentState <= 26
                    && engine.stateTime >= table.limits[27 * engine.vehicle + currentState] * 50)) {
                animation = 20;
                animationTime = engine.idleTime;
            }
        }
        int animatorSpeed = animationTime;
        int sequenceBase = 3 * animation;
        for (int index = 0; index < 3; index++) {
            AnimationState channel = scene.animationTracks[index];
            channel.sequence = scene.animationSequences[sequenceBase + index];
            channel.time = 0;
        }
        // Each animation owns 3 consecutive sequences. The animator is stepped once with the
        // elapsed time as speed and then frozen, so the pose equals that time.
        scene.animator.speed = animatorSpeed;
        scene.animator.paused = false;
        scene.animator.update(0, 0);
        Animator animator = scene.animator;
        animator.speed = 0;
        animator.paused = true;
        if (animation == 0 || animation >= 20) {
            // Turn and acceleration frames apply only below 256 pixels of speed (262144 = 256 <<
            // 10).
            if (engine.speed < 262144) {
                if (engine.turnDirection == 1) {
                    frame = 2;
                } else if (engine.turnDirection == 2) {
                    frame = 5;
                } else {
                    int target = engine.targetSpeed >> 10;
                    int current = engine.speed >> 10;
                    int change = target - current;
                    if (change >= 10 && current >= 68) {
                        int value = table.frames[vehicleType * 12 + 7];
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
                        int value = table.frames[vehicleType * 12 + 8];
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
        short poseX = scene.vehiclePose.offsetX;
        short shadowX = scene.shadowPose.offsetX;
        short shadowY = scene.shadowPose.offsetY;
        int x = poseX + (0 + (engine.posX >> 10) - viewX - 26) + engine.drawOffsetX;
        int y = engine.drawOffsetY + (292 - (engine.posY - viewY >> 10) - 11 + scene.vehiclePose.offsetY);
        int shadowMask = 252;
        if (vehicleType == 2) {
            shadowMask = 252;
        } else if (vehicleType == 1) {
            // 8188 sets bits 2..12 and 252 sets bits 2..7. Frames with a set bit get no shadow.
            shadowMask = 8188;
        }
        if (frame == -1) {
            frame = scene.vehiclePose.frame;
        }
        // Frames whose bit is clear in the mask get the shadow sprite drawn under them
        boolean drawShadow = (shadowMask >> frame & 1) == 0;
        int liftX = engine.jumpHeight * 100 / 15 >> 10;
        int liftY = engine.jumpHeight * 100 / 25 >> 10;
        int shadowOffsetX;
        int shadowOffsetY;
        // The shadow only drifts once the jump lift reaches 7 pixels, then by lift minus 7.
        if (liftX >= 7) {
            shadowOffsetX = liftX - 7;
            shadowOffsetY = liftY - 7;
        } else {
            shadowOffsetX = 0;
            shadowOffsetY = 0;
        }
        if (drawShadow) {
            FrameTable sheet = scene.vehicleSprites;
            drawFrame(graphics, sheet, 1, x + shadowX + shadowOffsetX, y + shadowY + shadowOffsetY, 0, 0, frameWidth(1, sheet), frameHeight(1, sheet), scene);
        }
        if (withParticles) {
            drawParticles(graphics, viewX, viewY, particles, 0, scene);
        }
        FrameTable sheet = scene.vehicleSprites;
        drawFrame(graphics, sheet, frame, x, y, 0, 0, frameWidth(frame, sheet), frameHeight(frame, sheet), scene);
        if (withParticles) {
            drawParticles(graphics, viewX, viewY, particles, 1, scene);
        }
    }

    public static void drawParticles(SpriteRenderer graphics, int viewX, int viewY, Pool particles, int layer, GameState scene) {
        for (int index = 0; index < 12; index++) {
            boolean dead = particles.arr[index].life <= 0;
            // Frames below 4 draw behind the vehicle, others in front. Sprites are centred by a
            // 10-pixel offset.
            if (!dead && (layer == 0 && particles.arr[index].frame < 4 || layer == 1 && particles.arr[index].frame >= 4)) {
                FrameTable sheet = scene.particleSprites;
                int frame = particles.arr[index].frame;
                drawFrame(graphics, sheet, frame, 0 + (particles.arr[index].x >> 10) - viewX - 10,
                        292 - (particles.arr[index].y - viewY >> 10) - 10, 0, 0, frameWidth(frame, sheet),
                        frameHeight(frame, sheet), scene);
            }
        }
    }

    /**
     * Clipped to x 0..240 and y 28..292. On each axis only one side is adjusted.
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
        drawImageClipped(image, (short) x, (short) y, (short) srcX, (short) srcY, (short) width, (short) height, graphics);
    }

    public static void scrollView(boolean right, Camera track, GameState scene) {
        int step;
        if (right) {
            step = 1;
        } else {
            step = -1;
        }
        // Each step scrolls 640 pixels. The view is kept within 0..scrollLimit minus 1280 pixels.
        scene.viewX += 640 * step << 10;
        int viewRight = scene.viewX + 1310720;
        if (scene.viewX < 0) {
            scene.viewX = 0;
        } else if (viewRight > track.scrollLimit) {
            scene.viewX = track.scrollLimit - 1310720;
        }
    }

    /**
     * Within 20 pixels of max, the limit snaps to 19 pixels below max.
     */
    public static void setViewLimit(int value, int max, GameState scene) {
        if (value <= max - 20480) {
            scene.viewLimit = value;
        } else {
            scene.viewLimit = max - 19456;
        }
    }

    public static boolean isDirectional(int i) {
        if (1 == i || 2 == i || 3 == i) return true;
        else return false;
    }

    /**
     * If min > max, max wins.
     */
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

    public static boolean recordStoreExists(ByteString gameInfo) {
        try {
            // Passing false opens without creating, so a missing store is reported as false.
            RecordStore store = RecordStore.openRecordStore(describeBlock(gameInfo), false);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public static byte[] accessRecord(ByteString gameInfo, byte[] input,
                                      int length, boolean write) {
        String name = describeBlock(gameInfo);
        if (write) {
            try {
                // Deleting first leaves the store holding only this one record. A missing store
                // throws, and that is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
            }
        }
        byte[] output = input;
        try {
            RecordStore store = RecordStore.openRecordStore(name, write);
            if (write) {
                // length -1 means the whole array.
                store.addRecord(input, 0, length == -1 ? input.length : length);
            } else {
                // Reads the most recently added record. On any failure the input array is returned
                // unchanged.
                output = store.getRecord(store.getNextRecordID() - 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return output;
    }

    public static void initParticle(int frame, int x, int y, int velocityX, int velocityY, int life, Rect particle) {
        particle.frame = frame;
        particle.x = x;
        particle.y = y;
        particle.velocityX = velocityX << 10;
        particle.velocityY = velocityY << 10;
        particle.life = life;
    }

    /**
     * Events pack the type in the high 32 bits and i in the low 32 bits. The mask stops a negative
     * i from sign-extending over the type. While suspended, only type 4 gets through. Type 2
     * suspends, pauses the course and empties the queue before queuing itself.
     */
    public static void queueEvent(int i, int j, Dakar aDakar) {
        if (aDakar.suspended && j != 4) {
            return;
        }
        if (aDakar.stopped) {
            return;
        }
        if (j == 2) {
            aDakar.suspended = true;
            aDakar.onTitle = getCurrentCourse().paused;
            AudioPlayerListener listener = getCurrentCourse();
            listener.paused = true;
            releaseEntry(listener);
            synchronized (aDakar.events) {
                aDakar.eventCount = 0;
            }
        }
        if (j == 4) {
            aDakar.stopped = true;
        }
        if (j == 0 || j == 1) {
            if (aDakar.eventsBlocked) {
                return;
            }
            // Type 0 is refused at 5 queued and type 1 at 6, so some room is kept for type 1.
            // Other types skip these limits.
            if (j == 0 && aDakar.eventCount >= 5) {
                return;
            }
            if (aDakar.eventCount == 6) {
                return;
            }
            // Only the first 0/1 event is checked: a type 1 is dropped, but still recorded as the
            // last type, if the previous type was not 0.
            if (aDakar.firstEvent) {
                aDakar.firstEvent = false;
                if (j == 1) {
                    if (aDakar.lastEventType != 0) {
                        aDakar.lastEventType = j;
                        return;
                    }
                }
            }
        }
        synchronized (aDakar.events) {
            aDakar.events[aDakar.eventCount++] = ((long) j << 32) | (i & 4294967295L);
        }
        aDakar.lastEventType = j;
    }
}
