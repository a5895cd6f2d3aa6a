import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class GameEngine {
    public static SceneState menu;
    public static int counter;
    public static int difficulty;
    public static SpriteRenderer renderer;
    public static Object lockObject;
    public boolean dirty;
    public int cursor;
    public static String appName;
    public static String[][] textTable;
    public static boolean enabled = true;
    public static boolean started;
    public static final int lastSlot;

    public boolean isReady() {
        return true;
    }

    public int getBufferSize() {
        return 2400;
    }

    public int getChannelCount() {
        return 2;
    }

    public void loadCoords() {
        // Each class has a 12-byte record, and bytes 0, 2 and 3 are read here.
        int attackRaw = this.gameData.data[0 + 12 * this.classId];
        int rawA = attackRaw;
        int varE = 0;
        switch (varE) {
            case 9: {
                rawA = attackRaw + 128;
                break;
            }
            case 10:
            case 11: {
                rawA = attackRaw * 10;
                break;
            }
        }
        // Shifting by 10 stores the values in fixed point with 1024 per unit.
        this.attackOffset = rawA << 10;
        this.altitude = this.gameData.data[2 + 12 * this.classId] << 10;
        this.baseIndex = this.gameData.data[3 + 12 * this.classId] << 10;
    }

    public GameEngine(GameState2 state) {
        this(state, 0);
    }

    public static void realizePlayer(Mask mask) {
        acquireLock();
        try {
            mask.player = Manager.createPlayer(new ByteArrayInputStream(mask.data), mask.getMimeType());
            mask.player.addPlayerListener(getCurrentCourse());
            mask.player.realize();
        } catch (Throwable e) {
        }
        // The hold is dropped even when creating or realizing the player throws; the error is
        // swallowed, so mask.player may be unset or unrealized afterwards.
        --counters[threadSlot(Thread.currentThread())];
    }

    public static int getPlayerState(Mask mask) {
        acquireLock();
        int state = 0;
        if (mask.player != null) {
            state = mask.player.getState();
        }
        --counters[threadSlot(Thread.currentThread())];
        return state;
    }

    public static void closePlayer(Mask mask) {
        acquireLock();
        removeFromPool(mask, getCurrentCourse());
        // Requires mask.player to be set. Nulling it afterwards makes getPlayerState report 0.
        mask.player.close();
        mask.player = null;
        --counters[threadSlot(Thread.currentThread())];
    }

    public static void acquireLock() {
        // Re-entrant lock shared by two threads; counters holds each thread's hold count.
        Thread current = Thread.currentThread();
        int slot = threadSlot(current);
        if (counters[slot] <= 0) {
            // The other thread's slot, the reverse of threadSlot: the main thread owns slot 1 and
            // every other thread shares slot 0.
            int other = current == game.mainThread ? 0 : 1;
            counters[slot] = 1;
            // Each entrant hands the turn to the other thread first. If both enter together, the
            // one that writes difficulty last is the one that waits.
            difficulty = other;
            // Wait until the other thread releases its hold or hands the turn back.
            while (counters[other] > 0 && difficulty != slot) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // ignore, keep waiting
                }
            }
        } else {
            // Re-entry only raises the count. Each acquireLock must be matched by exactly one
            // decrement of counters[threadSlot(...)] by the caller, as the player methods here do.
            ++counters[slot];
        }
    }

    public static int threadSlot(Thread thread) {
        return thread == game.mainThread ? 1 : 0;
    }

    public static boolean enterPendingState(GameWorld w) {
        Unit screen = (Unit) w.current;
        // Only kind 0 screens are TrackScenes; their finished flag becomes w.paused before moving
        // to screen 16.
        if (screen != null && screen.kind == 0) {
            w.paused = ((TrackScene) screen).finished;
            advanceTo(16, w);
            return true;
        }
        return false;
    }

    public static boolean rectsIntersect(short x1a, short y1a, short w1a, short h1a, short x2a, short y2a, short w2a,
                                  short h2a) {
        boolean result = true;
        // False only when one rectangle lies fully to one side of the other. Touching edges count
        // as intersecting: x1 0, w1 10 and x2 10 overlap.
        if (x1a < x2a && x1a + w1a < x2a || x1a > x2a + w2a && x1a + w1a > x2a + w2a || y1a < y2a && y1a + h1a < y2a
                || y1a > y2a + h2a && y1a + h1a > y2a + h2a) {
            result = false;
        }
        return result;
    }

    public static ByteString createBlock(int index) {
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
        return copyString(new ByteString(name).bytes, result);
    }

    /**
     * Intersects the rectangle with pos/size in place. x 0 and w 10 against pos 5 and size 10 give
     * pos 5 and size 5. An empty result sets the size to 0 but still moves pos.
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
        ParseState entry = w.pages[index];
        if (entry != null) {
            // Done pages leave menu.entries, ready pages drop their values; the slot is cleared in
            // both cases.
            if (entry.ready || entry.done) {
                if (entry.done) {
                    menu.entries.removeElement(entry);
                    entry.done = false;
                } else {
                    entry.ready = false;
                    entry.values = null;
                }
            }
            w.pages[index] = null;
        }
    }

    public static void flushCommand(int command, GameWorld w) {
        // While w.mode is 2 the command is only parked in w.mode. flushPending(false) later writes
        // it and puts 2 back.
        if (2 == w.mode) {
            w.mode = command;
            return;
        }
        if (!w.busy) {
            ByteStream stream = new ByteStream(GameEngine.createBlock(command), (byte) 1);
            switch (command) {
                case 0: {
                    GameState2 state = w.saveData;
                    stream.buffer[0] = (byte) state.lives;
                    writeBytes(stream.buffer, 1, stream);
                    stream.buffer[0] = (byte) state.slotCount;
                    writeBytes(stream.buffer, 1, stream);
                    // Writes selection as 16 bits, high byte first, reusing stream.buffer as
                    // scratch.
                    byte[] buffer = stream.buffer;
                    short selection = (short) state.selection;
                    stream.buffer[0] = (byte) (selection >> 8 & 255);
                    buffer[1] = (byte) (selection & 255);
                    writeBytes(stream.buffer, 2, stream);
                    writeInt(state.direction, stream);
                    writeInt(state.posX, stream);
                    writeInt(state.posY, stream);
                    fillTable(stream, false, state);
                    break;
                }
                case 1: {
                    // Record 1 is the stage byte followed by three 0/1 flags: music, sound, muted.
                    stream.buffer[0] = w.stage;
                    writeBytes(stream.buffer, 1, stream);
                    int flag = w.musicOn ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                    flag = w.soundEnabled ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                    flag = w.muted ? 1 : 0;
                    stream.buffer[0] = (byte) flag;
                    writeBytes(stream.buffer, 1, stream);
                }
            }
            finishStream(stream);
        }
    }

    public static int randomInRange(int lo, int hi, int rnd, GameWorld w) {
        if (lo == hi) {
            return lo;
        }
        if (w.randomTable == null) {
            w.randomTable = (byte[]) getRef(3, GameEngine.getOrLoadPage(52, true, w));
        }
        // rnd - (rnd >> 4 << 4) keeps the low 4 bits, 0–15, for negative rnd too. The table entry
        // is scaled by the span and divided by 16. With lo 2, hi 5 and entry 8 the result is 2 +
        // (8 * 4 >> 4) = 4. With entries 0–15 the result stays within lo..hi.
        return lo + (w.randomTable[rnd - (rnd >> 4 << 4)] * (hi - lo + 1) >> 4);
    }

    public static void flushPending(boolean flush, GameWorld w) {
        if (!flush) {
            if (2 != w.mode) {
                GameEngine.flushCommand(w.mode, w);
                w.mode = 2;
            }
        }
        Sprite sprite = (Sprite) getRef(0, GameEngine.getOrLoadPage(54, false, w));
        // true enters the sprite of page 54; false writes any parked command, detaches the sprite
        // and frees page 54.
        if (flush) {
            enterSprite(w, sprite);
        } else {
            setEntity(null, sprite);
            releaseCacheEntry(54, w);
        }
    }

    public static ParseState setPageState(ParseState state, boolean load, GameWorld w) {
        if (!state.done && !state.ready) {
            // Loading registers the page in menu.entries and marks it done. releaseCacheEntry
            // removes it from there again.
            if (load) {
                menu.entries.addElement(state);
                state.done = true;
            } else {
                int i = 0;
                while (i < state.size) {
                    ++i;
                }
                ColorTable table = state.table;
                // The reader is created on first use and shared through the table. The page's data
                // begins at values[tag].
                if (table.reader == null) {
                    table.reader = new ArchiveReader(table.source);
                }
                int offset = table.values[state.tag];
                ArchiveReader reader = table.reader;
                seekTo(offset, reader);
                initFromStream(reader, state);
            }
        }
        state.length = 0;
        return state;
    }

    public static ParseState getPage(int index, int page, GameWorld w) {
        ParseState entry = w.pages[index];
        if (entry == null) {
            entry = GameEngine.newPage(index, w.mapData);
            // A child is fetched with page -1, so nesting stops after one level.
            if (page != -1) {
                entry.size = 1;
                entry.children = new ParseState[entry.size];
                ParseState child = getPage(page, -1, w);
                entry.children[0] = child;
            }
        }
        w.pages[index] = GameEngine.setPageState(entry, false, w);
        return w.pages[index];
    }

    public static void advanceTo(int transition, GameWorld w) {
        applyAction(0);
        if (transition == 23) {
            // A 23 returns to the previous screen. If the entry under the current one is 9, it is
            // dropped too. With stack [0,4,9,6] and top 3, the stack ends as [0,4] and screen 4 is
            // entered again.
            if (9 == w.stack[w.stackTop - 1]) {
                --w.stackTop;
            }
            transition = w.stack[w.stackTop - 1];
            w.stackTop -= 2;
        }
        Unit screen;
        switch (transition) {
            case 0: {
                // Screens 0 and 5 reset the history, so the push below puts them at index 0.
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
            // Unknown transitions push and enter nothing, but applyAction(0) has already run and a
            // 23 has already popped.
            default: {
                return;
            }
        }
        ++w.stackTop;
        w.stack[w.stackTop] = transition;
        GameEngine.enterScreen(w, screen);
        startScreen((byte) 2, screen, -2);
    }

    public static ByteString formatDuration(int seconds, GameWorld w) {
        ParseState page = getOrLoadPage(51, true, w);
        ByteString separator = (ByteString) getRef(0, page);
        ByteString result = new ByteString();
        if (-1 != seconds) {
            // After the multiply the value is counted down in units of 1000 per second, so 1000
            // becomes 60000, which gives 0 hours, 1 minute and 0 seconds. A remainder under 1000
            // is dropped.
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
                seconds = 0;
            }
            // Each field under 10 gets a leading zero.
            if (hours < 10) {
                appendBytes(new ByteString(0).bytes, result);
            }
            appendBytes(new ByteString(hours).bytes, result);
            appendBytes(separator.bytes, result);
            if (minutes < 10) {
                appendBytes(new ByteString(0).bytes, result);
            }
            appendBytes(new ByteString(minutes).bytes, result);
            appendBytes(separator.bytes, result);
            if (secs < 10) {
                appendBytes(new ByteString(0).bytes, result);
            }
            appendBytes(new ByteString(secs).bytes, result);
        } else {
            // -1 produces the fixed text from page 51 instead of a time.
            appendString((ByteString) getRef(3, page), result);
        }
        return result;
    }

    public static int chooseKeyCode(GameWorld w) {
        int code;
        int mode = w.saveData.mode;
        // Mode 0 picks page 22, modes 1–3 pick page 24, and anything else, negatives included,
        // picks page 23.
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
        ParseState page = w.pages[index];
        if (page == null) {
            if (47 == index) {
                page = loadPageChain(index, 3, 46, 53, 52, -1, -1, w);
            } else if (index >= 29 && index <= 41) {
                page = loadPageChain(index, 5, 46, 53, 52, 49, 48, w);
            } else if (28 == index) {
                page = loadPageChain(28, 4, 53, 52, 50, 48, -1, w);
            } else if (26 == index) {
                page = loadPageChain(26, 3, 12, GameEngine.chooseKeyCode(w), 25, -1, -1, w);
            } else if (48 != index && 49 != index && 50 != index) {
                if (51 == index) {
                    page = loadPageChain(index, 1, 48, -1, -1, -1, -1, w);
                } else if (45 != index && 46 != index) {
                    page = GameEngine.newPage(index, w.mapData);
                } else {
                    page = loadPageChain(index, 1, 42, -1, -1, -1, -1, w);
                }
            } else {
                // Pages 48, 49 and 50 have a stage-specific variant
                int variant = -1;
                if (48 == index) {
                    variant = 57;
                    switch (w.stage) {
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
                    switch (w.stage) {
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
                    switch (w.stage) {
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
        // Every fetch goes through setPageState, even on a cache hit, and that always resets
        // length to 0.
        w.pages[index] = GameEngine.setPageState(page, load, w);
        return w.pages[index];
    }

    public static ParseState loadPageChain(int index, int level, int depth0, int depth1, int depth2, int depth3, int depth4, GameWorld w) {
        // newPage returns null for an index at or past table.count, and this method then fails on
        // it.
        ParseState page = newPage(index, w.mapData);
        if (level > 0) {
            page.size = level;
            page.children = new ParseState[page.size];
        }
        // Children fill in order and stop at the first -1. A non-negative depth needs level above
        // its position, or children is null or too short.
        if (depth0 != -1) {
            page.children[0] = GameEngine.getOrLoadPage(depth0, true, w);
            if (depth1 != -1) {
                page.children[1] = GameEngine.getOrLoadPage(depth1, true, w);
                if (depth2 != -1) {
                    page.children[2] = GameEngine.getOrLoadPage(depth2, true, w);
                    if (depth3 != -1) {
                        page.children[3] = GameEngine.getOrLoadPage(depth3, true, w);
                        if (depth4 != -1) {
                            page.children[4] = GameEngine.getOrLoadPage(depth4, true, w);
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
        // The shift is done in long to avoid int overflow. This is a fixed-point square root: bits
        // 16 and value 4 give sqrt(262144) = 512, which is 2.0 with 8 fraction bits.
        return (int) Math.sqrt((long) value << bits);
    }

    public static short scaleDelta(byte mode, short a, short b) {
        short result = 0;
        if (mode != 0) {
            result = (short) (a - b);
            // Mode 0 gives 0, mode 1 half the difference (an arithmetic shift, rounding down) and
            // any other mode the full difference, cut to 16 bits.
            if (mode == 1) {
                result = (short) (result >> 1);
            }
        }
        return result;
    }

    public static void drawText(SpriteRenderer renderer, ByteString text, short x, short y, int offset, int count, Font v0) {
        short[] map = v0.glyphMap;
        FrameTable font = v0.frames;
        short penX = x;
        int remaining = count;
        if (count != 0) {
            if (count < 0) {
                // A negative count draws to the end of the text, a zero count draws nothing. CR
                // and LF use up count but draw nothing.
                remaining = byteLength(text.bytes) - offset;
            }
            int pos = offset;
            boolean first = true;
            do {
                byte ch = text.bytes[pos++];
                if (ch != 10 && ch != 13) {
                    int glyph = lookupGlyph(ch, map);
                    if (glyph != 255) {
                        short drawX = penX;
                        short[] metrics = font.metrics;
                        int base = glyph << 3;
                        // The first glyph is shifted left by its bearing
                        if (first) {
                            drawX = (short) (penX - metrics[base + 4]);
                        }
                        drawFrame(glyph, renderer, drawX, y, font);
                        // For the first glyph the bearing shift cancels, so the pen moves by [6]
                        // alone. Later glyphs move by [6] + [4].
                        penX = (short) (drawX + metrics[base + 6] + metrics[base + 4]);
                        first = false;
                    }
                }
            } while (--remaining != 0);
        }
    }

    public static int measureChar(byte aChar, boolean flag, boolean lineStart, boolean lineEnd, Font font) {
        return glyphAdvance(font.frames, aChar, flag, lineStart, lineEnd, font.glyphMap);
    }

    public static int measureText(ByteString text, int offset, int length, boolean emphasis, Font font) {
        short[] map = font.glyphMap;
        FrameTable frames = font.frames;
        int n3 = 0;
        if (length < 0) {
            length = byteLength(text.bytes) - offset;
        }
        if (length > 0) {
            boolean firstOnLine = true;
            // Skip trailing whitespace/control bytes.
            while (true) {
                byte b = text.bytes[offset + length - 1];
                boolean skip = b == -1 || b == 32 || b == 10
                        || lookupGlyph(b, map) == 255;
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
                // The first glyph measured skips the [4] term, and the last one may use [2], as in
                // glyphAdvance.
                n3 += glyphAdvance(frames, b, firstOnLine, lastOnLine, emphasis, map);
                firstOnLine = false;
            }
        }
        return n3;
    }

    public static short randomShort(short lo, short hi) {
        if (hi == lo) return lo;
        // Linear congruential generator step
        SceneState holder = menu;
        // Linear congruential step with the well-known 214013 / 2531011 constants; int overflow
        // wraps by design. Bits 16–30 give 0..32767 before the modulo.
        int seed = menu.seed * 214013 + 2531011;
        holder.seed = seed;
        return (short) (lo + (seed >> 16 & 0x7fff) % (hi - lo + 1));
    }

    public static ParseState newPage(int index, ColorTable table) {
        if (index >= table.count) {
            return null;
        }
        ParseState entry = new ParseState();
        entry.table = table;
        entry.tag = (short) index;
        return entry;
    }

    public static void seekTo(int index, ArchiveReader b) {
        int bufCount;
        int bufId;
        // Resource data is split into numbered chunks of entryStart bytes. With entryStart 1000,
        // index 2500 lands at byte 500 of chunk 2; an index past fileSize clamps to the end of the
        // last chunk.
        int n3 = b.fileSize;
        int n4 = b.entryStart;
        if (index >= n3) {
            bufId = (n3 - 1) / n4;
            bufCount = n3 - bufId * n4;
        } else {
            bufId = index / n4;
            bufCount = index % n4;
        }
        // Streams only move forward, so the open chunk is reused only when the target lies at or
        // after the cursor. Otherwise the chunk is reopened and skipped from its start.
        if (false == (bufId == b.entryEnd && bufCount >= b.cursor)) {
            b.entryEnd = bufId;
            GameEngine.closeStream(b);
            GameEngine.openResource(b.entryEnd, b);
        } else {
            bufCount -= b.cursor;
        }
        int skipped = 0;
        int n7 = -1;
        try {
            // skip may return fewer bytes than asked; the loop stops early once skip returns 0.
            while (skipped < bufCount && n7 != 0) {
                n7 = (int) b.inputStream.skip(bufCount - skipped);
                skipped += n7;
            }
        } catch (IOException e) {
            b.entryLength = 1;
            e.printStackTrace();
        }
        b.cursor += skipped;
    }

    public static byte readByte(ArchiveReader b) {
        // readOffset is the length of the current chunk; reaching it moves on to the next chunk.
        if (b.cursor >= b.readOffset) {
            GameEngine.closeStream(b);
            ++b.entryEnd;
            GameEngine.openResource(b.entryEnd, b);
        }
        byte[] arr = b.headerBuffer;
        try {
            // Retry until one byte is read; stop at end of stream.
            int n;
            do {
                n = b.inputStream.read(arr, 0, 1);
                if (n >= 1) break;
            } while (n >= 0);
            if (n < 1) {
                throw new IOException();
            }
        } catch (IOException e) {
        }
        ++b.cursor;
        return arr[0];
    }

    public static void closeStream(ArchiveReader b) {
        try {
            b.inputStream.close();
        } catch (IOException e3) {
            b.entryLength = 1;
            e3.printStackTrace();
        }
        b.inputStream = null;
    }

    public static int readInt(ArchiveReader b) {
        byte[] arr = b.headerBuffer;
        GameEngine.readBytes(arr, 0, 4, b);
        // Big-endian: bytes 00 00 01 02 give 258.
        return (arr[0] & 255) << 24 | (arr[1] & 255) << 16 | (arr[2] & 255) << 8 | arr[3] & 255;
    }

    public static void openResource(int n2, ArchiveReader dis) {
        int entrySize = dis.entryStart;
        if (entrySize > 0) {
            int n3 = dis.fileSize / entrySize;
            // Every chunk but the last holds entrySize bytes, and the last holds the remainder.
            // With fileSize 2500 and entrySize 1000, chunks 0 and 1 get 1000 and chunk 2 gets 500.
            dis.readOffset = ((n2 < n3) ? entrySize : (dis.fileSize - n3 * entrySize));
        }
        dis.cursor = 0;
        ByteString path = dis.pathBuffer;
        String name = describeBlock(copyString(new ByteString(n2).bytes, path));
        InputStream resourceAsStream = System.out.getClass().getResourceAsStream(name);
        if (resourceAsStream == null) {
            dis.inputStream = null;
            // entryLength 1 marks a missing resource or an I/O error, and 0 marks an open stream.
            dis.entryLength = 1;
        } else {
            dis.inputStream = resourceAsStream;
            dis.entryLength = 0;
        }
    }

    public static int readBytes(byte[] arr, int off, int len, ArchiveReader dis) {
        int remaining = len;
        int end = off + len;
        // A read may span chunk boundaries. end - remaining is the next write position in arr, and
        // the method always reports len.
        do {
            int available = dis.readOffset - dis.cursor;
            if (available <= 0) {
                closeStream(dis);
                dis.entryEnd += 1;
                openResource(dis.entryEnd, dis);
                available = dis.readOffset;
            }
            int chunk = available;
            if (remaining < available) {
                chunk = remaining;
            }
            try {
                int done = 0;
                do {
                    done += dis.inputStream.read(arr, end - remaining + done, chunk - done);
                    if (done == chunk) {
                        break;
                    }
                } while (done >= 0);
                if (done != chunk) {
                    throw new IOException();
                }
            } catch (IOException ex) {
            }
            dis.cursor += chunk;
            remaining -= chunk;
        } while (remaining > 0);
        return len;
    }

    public static int lookupGlyph(byte a, short[] map) {
        // map[1] is the first code, map[2] the number of codes and map[3 + i] the glyph ids; the
        // byte is treated as unsigned. With map[1] 32, byte 65 reads map[36]. 255 means no glyph.
        short index = (short) ((a & 255) - (map[1] & 255));
        if (index >= 0 && index < (map[2] & 255)) {
            return map[3 + index] & 255;
        }
        return 255;
    }

    public static int glyphAdvance(FrameTable font, byte ch, boolean bearing, boolean missing, boolean flag3, short[] metrics) {
        int n3 = 0;
        short[] arr = font.metrics;
        int itemId = lookupGlyph(ch, metrics);
        if (ch != -1 && ch != 10 && itemId != 255) {
            // Each glyph has 8 metric shorts. [6] is the normal advance, [2] is used for the last
            // glyph when flag3 is set, and [4] is added except for the first glyph.
            int base = itemId << 3;
            if (missing && flag3) {
                n3 = arr[base + 2];
            } else {
                n3 = arr[base + 6];
            }
            if (!bearing) {
                n3 += arr[base + 4];
            }
        }
        return n3;
    }

    public static void loadImageFromBytes(byte[] src, byte[] dst, ImageEncoder encoder) {
        int n2 = dst.length - 4;
        src[33] = 0;
        src[34] = 0;
        src[35] = (byte)(n2 >>> 8);
        src[36] = (byte)(n2 & 255);
        writeString("\u504c\u5445", src, 37);
        System.arraycopy(dst, 0, src, 41, dst.length);
        Image fullImage = Image.createImage(src, 0, src.length);
        encoder.width = (short)fullImage.getWidth();
        encoder.height = (short)fullImage.getHeight();
        encoder.icon = fullImage;
    }

}
