import java.util.ArrayList;
import java.util.List;

/**
 * The race's pages: texts 50 and 65..68, data pages 0..27 (tile cells, vehicles, stages, themes,
 * track set, tables) and the race screen 28. Readers: TrackScene (acquire, bind, reset, onTick,
 * paint), GameEngine.loadTables, drawTiles, drawVehicle.
 */
class RacePages {
    // Surface types 0..11 (run byte high nibble): road, sand, gravel, then spare types.
    static final int[] SURFACE_RGB = {0x807060, 0xd8b060, 0x909090, 0x60a040, 0x4070c0, 0xa05030,
        0xc0c0c0, 0x706050, 0xb09070, 0x508050, 0x6080a0, 0x404040};

    /** The race texts (page 28 objects 37..67, TrackScene.texts 0..30). */
    static final String[] HUD = {
        "LAP",            // 0  rebuilt: lap text
        "OUT OF WATER",   // 1  hint in state 3
        "RETIRED",        // 2  state 4 message
        "TIME",           // 3  rebuilt: split time
        "MISSED",         // 4  checkpoint missed
        "PENALTY",        // 5  rebuilt: penalty text
        "RECORD!",        // 6  new record
        "SPLIT ",         // 7  split prefix
        "/",              // 8  lap separator
        "PENALTY +",      // 9  penalty prefix
        "WATER",          // 10 gauge label, states 5 and 8
        "WATER",          // 11 gauge label, state 3
        "REPAIR",         // 12 gauge label, state 7
        "PRESS UP",       // 13 hint in state 8 (UP or 2 drives on; FIRE pauses)
        "PENALTY",        // 14 penalty marker
        "CHECKPOINT ",    // 15 lap prefix
        " (",             // 16 open
        ")",              // 17 close
        "+",              // 18 sign >= 0
        "-",              // 19 sign < 0
        // The status frames 20..24 are shown by Layer 3, the right soft key's label: each one
        // names what that key (command 47) does in the state that shows it.
        " ",              // 20 status: racing (the key does nothing)
        "START",          // 21 status: before the start, after a pause
        " ",              // 22 status: paused while racing
        "NEXT",           // 23 status: time trial end (the key leaves the race)
        "NEXT",           // 24 status: race end or retired
        " ",              // 25
        "+",              // 26 record difference sign
        " ",              // 27
        "OUT",            // 28 state 4 second line
        "0:00",           // 29 rebuilt: race time
        "TOTAL",          // 30 total time title
    };

    static void texts() {
        text(50);
        for (int p = 65; p <= 68; p++) {
            text(p);
        }
    }

    /** One race-text variant: the 31 HUD strings as ByteStrings 0..30. */
    static void text(int index) {
        DataWriter.Page p = new DataWriter.Page(index);
        for (String s : HUD) {
            p.top(15).text(s);
        }
    }

    static void data() {
        for (int t = 0; t < 12; t++) {
            tiles(t);
        }
        for (int v = 0; v < 3; v++) {
            vehicle(12 + v, v);
        }
        for (int s = 0; s < 7; s++) {
            stage(15 + s, s);
        }
        for (int t = 22; t <= 24; t++) {
            sheet(new DataWriter.Page(t), 20, 20, 8, 0x2060a0);
        }
        sheet(new DataWriter.Page(25), 20, 20, 8, 0xa02060);
        trackSet();
        tables();
    }

    // ---------------------------------------------------------------- data pages

    /** Tile page t (0..11): object 0 is the 20 by 20 cell drawn for surface type t. */
    static void tiles(int t) {
        DataWriter.Page p = new DataWriter.Page(t);
        p.top(1).image(20, 20, SURFACE_RGB[t], 255);
    }

    /** Frame records: n frames of w by h over one image, draw offset 0, extent w by h. */
    static void frames(DataWriter.Page p, int n, int w, int h) {
        p.make().c(n);
        for (int i = 0; i < n; i++) {
            p.c(0).c(0).c(w).c(h).c(0).c(0).c(w).c(h);
        }
    }

    /** A top-level FrameTable (kind 3) of n frames over a one-colour w by h image. */
    static void sheet(DataWriter.Page p, int w, int h, int n, int rgb) {
        p.top(3);
        frames(p, n, w, h);
        p.obj(1).image(w, h, rgb, 255);
    }

    /** A mixer key table (ToneMixer.keyFrames): one key at 0, two channels, both 0. */
    static final short[] STILL = {1, 2, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Vehicle page 12 + v: 0 Effect (vehicle pose; its FrameTable is the vehicle sheet), 1 Effect
     * (shadow pose, same sheet), 2 FrameTable (the sheet: 8 frames 24 by 40; frame 1 = shadow,
     * 2/5 = steering, stats 7/8 = accelerate/brake), 3..83 short[] mixer keys (3 per event 0..26).
     */
    static void vehicle(int index, int v) {
        DataWriter.Page p = new DataWriter.Page(index);
        p.top(16).base(0, 0, 24, 40, true);
        int sheet = p.slots;
        p.obj(3);
        frames(p, 8, 24, 40);
        p.obj(1).image(24, 40, new int[] {0xe02020, 0x20a020, 0x2020e0}[v], 255);
        p.c(0);
        p.top(16).base(0, 0, 24, 40, true).own(sheet).c(1);
        p.objects++;
        p.own(sheet);
        for (int i = 0; i < 81; i++) {
            p.top(6).shorts(STILL);
        }
    }

    /**
     * Stage page 15 + s: 0 byte[] surface types whose cells load (objects), 1 byte[] feature
     * properties (6 per feature type: kind, sheet, layer, delay, first frame, frame count), 2
     * byte[] surface runs, 3 byte[] feature runs, 4 byte[] checkpoints (6 per checkpoint: low and
     * high finish bound x 5000 ms per vehicle, then the two rival lane bounds).
     * Runs: byte 0 shift 4, byte 1 lane count 12 (the view is 12 lanes wide), 2 bytes run count per lane, one unread byte,
     * then per lane its runs (type << 4 | rows, a row is 20 units). 160 rows = 3200 units; the
     * checkpoints (feature type 1 = kind 16; type 2 = kind 18, missed, in the edge lanes) sit at rows 60 and 130 (1200 and 2600 units);
     * the second one is the finish. Feature types 3..6 lie in single rows of the lanes in PLACED.
     */
    static final int LANES = 12;

    /**
     * Per lane, {row, feature type} pairs (odd stages take the lanes mirrored): 3 water point, 4
     * repair point, 5 rock, 6 ramp, off the surface changes. The start lanes 5 and 6 stay clear
     * up to the first gate, and every row leaves free lanes.
     */
    static final int[][] PLACED = {
        {}, {40, 5, 112, 4}, {25, 6, 28, 5, 90, 5}, {45, 5, 100, 3}, {75, 3, 120, 5}, {70, 5},
        {115, 5}, {45, 3, 85, 5}, {36, 5, 85, 4}, {55, 5, 79, 6, 83, 5}, {96, 3, 142, 5}, {},
    };

    static void stage(int index, int s) {
        DataWriter.Page p = new DataWriter.Page(index);
        int mainType = s % 3;
        int patchType = 1 + s % 2;
        p.top(7).bytes(new byte[] {(byte) mainType, (byte) patchType, 3});
        p.top(7).bytes(new byte[] {
            0, 0, 0, 0, -1, 1,   // 0 none
            16, 0, 0, 0, 0, 1,   // 1 checkpoint gate: kind 16, frame 0 of track set sheet 27
            18, 0, 0, 0, -1, 1,  // 2 gate missed (edge lanes): kind 18, +10 s and a vibration
            1, 1, 0, 0, 0, 1,    // 3 water point: kind 1, stops the vehicle in state 5 (theme sheet)
            3, 1, 0, 0, 1, 1,    // 4 repair point: kind 3, stops a damaged vehicle in state 7
            4, 2, 0, 0, 0, 1,    // 5 rock: kind 4 (sheet of page 25)
            5, 0, 0, 0, 1, 1,    // 6 ramp: kind 5, a jump
        });
        List<int[]> lanes = new ArrayList<int[]>();
        for (int lane = 0; lane < LANES; lane++) {
            // Surface runs change at rows 5 + 15 n, never on a gate row: advance drops a surface
            // change that falls on a marker.
            int[] runs = new int[12];
            for (int r = 0; r < runs.length; r++) {
                int type = lane == 0 || lane == LANES - 1 ? 3 : (r == 2 + lane % 6 || r == 3 + lane % 6) ? patchType : mainType;
                runs[r] = type << 4 | (r == 0 || r == 11 ? 5 : 15);
            }
            lanes.add(runs);
        }
        p.top(7).bytes(runs(lanes));
        lanes.clear();
        for (int lane = 0; lane < LANES; lane++) {
            int[] rows = new int[160];
            rows[60] = rows[130] = lane == 0 || lane == LANES - 1 ? 2 : 1;
            int[] placed = PLACED[s % 2 == 0 ? lane : LANES - 1 - lane];
            for (int i = 0; i < placed.length; i += 2) {
                rows[placed[i]] = placed[i + 1];
            }
            // Runs of equal rows, 15 rows at most.
            int[] runs = new int[rows.length];
            int count = 0;
            for (int r = 0, n; r < rows.length; r += n) {
                n = 1;
                while (n < 15 && r + n < rows.length && rows[r + n] == rows[r]) {
                    n++;
                }
                runs[count++] = rows[r] << 4 | n;
            }
            lanes.add(java.util.Arrays.copyOf(runs, count));
        }
        p.top(7).bytes(runs(lanes));
        p.top(7).bytes(new byte[] {
            2, 4, 2, 4, 2, 4,    // checkpoint 1: 10 s .. 20 s for vehicles 0, 1, 2
            4, 8, 4, 8, 4, 8,    // checkpoint 2 (finish): 20 s .. 40 s
            -1, 3,               // rival lanes after the finish: 0 .. 2
        });
    }

    static byte[] runs(List<int[]> lanes) {
        int size = 3 + 2 * lanes.size();
        for (int[] lane : lanes) {
            size += lane.length;
        }
        byte[] out = new byte[size];
        out[0] = 4;
        out[1] = (byte) lanes.size();
        int at = 2;
        for (int[] lane : lanes) {
            out[at++] = (byte) (lane.length >> 8);
            out[at++] = (byte) lane.length;
        }
        at++;
        for (int[] lane : lanes) {
            for (int r : lane) {
                out[at++] = (byte) r;
            }
        }
        return out;
    }

    /**
     * Track set page 26 (children 12, theme 22/23/24, 25): 0..11 short[3] track colours per
     * surface type, 12..23 minimap colours, 24 byte[12] tile page per surface type, 25 byte[12]
     * child page (-1 none), 26 byte[12] cell count, 27 FrameTable feature sprites, 28 FrameTable
     * particles (6 frames), 29 byte[12] heights, 30 byte[12] edge styles (0 none), 31
     * AnimationList holding 32..34, the three ToneMixers.
     */
    static void trackSet() {
        DataWriter.Page p = new DataWriter.Page(26, 12, 22, 25);
        for (int k = 0; k < 24; k++) {
            int rgb = SURFACE_RGB[k % 12];
            p.top(6).shorts(new short[] {(short) (rgb >> 16 & 255), (short) (rgb >> 8 & 255), (short) (rgb & 255)});
        }
        byte[] pageOf = new byte[12];
        byte[] none = new byte[12];
        byte[] one = new byte[12];
        for (int t = 0; t < 12; t++) {
            pageOf[t] = (byte) t;
            none[t] = -1;
            one[t] = 1;
        }
        p.top(7).bytes(pageOf);
        p.top(7).bytes(none);
        p.top(7).bytes(one);
        sheet(p, 20, 20, 4, 0xf0f0f0);
        sheet(p, 4, 4, 6, 0xc0a080);
        p.top(7).bytes(new byte[12]);
        p.top(7).bytes(new byte[12]);
        p.top(9).i32(0).u8(0).i32(0).c(3);
        int[] mixers = new int[3];
        for (int i = 0; i < 3; i++) {
            mixers[i] = p.slots;
            p.obj(17).nul().i32(0).u8(1).make().shorts(STILL);
        }
        for (int i = 0; i < 3; i++) {
            p.objects++;
            p.own(mixers[i]);
        }
    }

    /**
     * Page 27, the six tables of ByteTable (GameEngine.loadTables): 0 values (7 per surface
     * type), 1 terrain (14 per feature kind 0..20), 2 gears (4 per vehicle), 3 stats (12 per
     * vehicle), 4 consumption (3 per vehicle), 5 event durations (27 per vehicle, x 50 ms).
     */
    static void tables() {
        DataWriter.Page p = new DataWriter.Page(27);
        // Per surface type (applyTerrainEvent, updateTargetSpeed, advance): event on entering
        // it, its duration x 50 ms, slowdown (% of the target lost per 20 units of top speed
        // above 108), dust and sway intervals in units, sway left/right and up/down; the spare
        // types 4..11 stay 0. The % below are vehicle 0's in top gear.
        byte[] values = new byte[7 * 12];
        System.arraycopy(new byte[] {
            0, 0, 0, 0, 0, 0, 0,        // 0 road
            13, 20, 15, 10, 10, 1, 1,   // 1 sand: event 13 or 12 for 1 s, down to 61 %
            4, 10, 5, 20, 5, 1, 0,      // 2 gravel: skid 4 (3 when changing lane left), 87 %
            17, 10, 25, 0, 20, 1, 1,    // 3 verge: event 17 or 16, 35 %
        }, 0, values, 0, 28);
        p.top(7).bytes(values);
        // Per feature kind (applyAction, canChangeLane): 0 solid (pushes aside), 2..5 and 6..9
        // event count and events below and above 62 units, 10 jump, 11 damage, 12 speed kept,
        // 13 target speed, in % of the speed; the kinds not listed stay 0.
        byte[] terrain = new byte[14 * 21];
        System.arraycopy(new byte[] {1, 0, 1, 9, 0, 0, 1, 7, 0, 0, 0, 20, 50, 100}, 0, terrain, 14 * 4, 14);  // 4 rock
        System.arraycopy(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 100, 100}, 0, terrain, 14 * 5, 14); // 5 ramp
        p.top(7).bytes(terrain);
        p.top(7).bytes(new byte[] {0, 15, 25, 40, 0, 16, 27, 42, 0, 14, 24, 38});
        byte[] stats = new byte[36];
        for (int v = 0; v < 3; v++) {
            // 0 health (rocks lower it, a repair point refills it), 1 power, 2 water (about 31 s
            // in top gear, a stage's worth), 3 acceleration, 4 -, 5 length, 6 half width, 7 and 8
            // accelerate and brake frames, 9 rating slots - 128, 10 and 11 side speed / 10.
            byte[] row = {100, 100, 50, (byte) (30 + 5 * v), 0, 20, 6, 6, 7, (byte) (100 - 128), 4, 8};
            System.arraycopy(row, 0, stats, 12 * v, 12);
        }
        p.top(7).bytes(stats);
        // Water used per gear 1..3, in 1/50 units per second.
        p.top(7).bytes(new byte[] {20, 40, 80, 20, 40, 80, 20, 40, 80});
        byte[] durations = new byte[27 * 3];
        java.util.Arrays.fill(durations, (byte) 10);
        p.top(7).bytes(durations);
    }

    // ---------------------------------------------------------------- race screen

    /** A record writer: the kind and the body of one element. */
    interface Body {
        void write(DataWriter.Page p);
    }

    static final int OBJECTS = 87;
    static int[] kind = new int[OBJECTS];
    static Body[] body = new Body[OBJECTS];
    static int[][] children = new int[OBJECTS][];
    static int[] slot = new int[OBJECTS];

    static void layer(int i, int x, int y, int w, int h, boolean visible, String s) {
        kind[i] = 10;
        body[i] = p -> {
            p.base(x, y, w, h, visible).make().text(s);
            p.ref(53, 0).i32(0).c(0).i32(0);
        };
    }

    static void effect(int i, int x, int y, int frames, int rgb) {
        kind[i] = 16;
        body[i] = p -> {
            p.base(x, y, 20, 20, true).obj(3);
            frames(p, frames, 20, 20);
            p.obj(1).image(20, 20, rgb, 255);
            p.c(0);
        };
    }

    static void sprite(int i, int x, int y, int w, int h, int rgb) {
        kind[i] = 19;
        body[i] = p -> {
            p.base(x, y, w, h, true).obj(1).image(w, h, rgb, 255);
            p.u8(0).u8(0).u8(0).u8(0).c(0);
        };
    }

    static void bar(int i, int x, int y, int w, int h, int rgb) {
        kind[i] = 14;
        body[i] = p -> p.base(x, y, w, h, true).i32(1).c(rgb >> 16 & 255).c(rgb >> 8 & 255).c(rgb & 255);
    }

    static void widget(int i, int x, int y, int w, int h, boolean visible, int... kids) {
        kind[i] = 11;
        children[i] = kids;
        body[i] = p -> p.base(x, y, w, h, visible);
    }

    /** Writes element i: a new record (nested or top-level), or a reference if already written. */
    static void element(DataWriter.Page p, int i, boolean top) {
        if (slot[i] >= 0) {
            if (top) {
                p.objects++;
            }
            p.own(slot[i]);
            return;
        }
        slot[i] = p.slots;
        if (top) {
            p.top(kind[i]);
        } else {
            p.obj(kind[i]);
        }
        body[i].write(p);
        if (kind[i] == 11 || kind[i] == 12) {
            int[] kids = children[i] == null ? new int[0] : children[i];
            p.c(kids.length);
            for (int k : kids) {
                element(p, k, false);
            }
        }
        if (kind[i] == 12) {
            // The soft keys' commands: left 4 (pause), right 47 (start, go on after the finish).
            p.nul().u8(0).u8(1).u8(1).u8(0).u8(i == 1 ? 4 : 47);
        }
    }

    /**
     * Race screen page 28 (children 53, 52, 50, 48). 0 Container (link, holding 1 and 2), 1 and 2 LoadableNode
     * (soft keys, commands 4 and 47), 3..7 Layers (status, primary..quaternary message), 8..21 Containers
     * (widgets 0..13), 22..24 ColoredElements (gauges: fuel, water, service level), 25..27
     * ColoredElements (gear slots), 28 Effect (gear marker), 29 Layer (highlight), 30..34 short[3]
     * (colours: gauge high, middle, low; gear on, off), 35 Layer (gauge label), 36
     * Layer (hint), 37..67 ByteStrings (refs to page 50), 68 Effect (track name frame), 69..74
     * Layers (69/71 track name, 70 penalty, 72 time, 73 record, 74 verdict), 75 Effect (minimap
     * track frame), 76/77 Layers (minimap time / record), 78 Sprite (minimap progress), 79
     * FrameTable (minimap marker frames 0..4), 80 Layer (minimap track name), 81 ColoredElement
     * (gauge band), 82 ColoredElement (top band), 83 ColoredElement (left soft-key band), 84 Layer
     * (left soft-key label), 85 ColoredElement (right soft-key band), 86 Layer (result title). Widgets
     * and their elements: 0 = left soft key {83, 84}, 1 {4}, 2 {24, 35, 36}, 3 {}, 4 = result {86, 72, 73, 74},
     * 5 = top band and right soft key {82, 85, 3}, 6 {70}, 7 = gauges and gear {81, 22, 23, 25, 26, 27, 28},
     * 8 {}, 9 {}, 10 {5}, 11 = minimap {75, 76, 77, 78, 80}, 12 {6, 7}, 13 = time trial {29, 68, 69, 71}.
     *
     * The soft keys: TrackScene paints only its widgets, so their labels are widget elements in
     * the bottom corners, clear of the gauge band. The left soft key and FIRE always pause
     * (command 4), so widget 0 says PAUSE. What the right soft key does (command 47) follows the
     * race state: it starts the race, does nothing while racing, and leaves after the finish or
     * retirement. The status Layer 3 follows the same states (its text is HUD frame 20..24, or its
     * own START before the first status), so it is the right key's label: widget 5 repaints it, with
     * its band, whenever the status changes. The finish, which the status line used to name, is
     * the title of the result panel (widget 4, shown from the finish on).
     */
    static void screen() {
        java.util.Arrays.fill(slot, -1);
        kind[0] = 11;
        body[0] = p -> p.base(0, 0, 240, 320, true);
        children[0] = new int[] {1, 2};
        for (int i = 1; i <= 2; i++) {
            kind[i] = 12;
            body[i] = p -> p.base(0, 296, 60, 24, true);
        }
        int pause = MenuPages.width("PAUSE", MenuPages.SMALL);
        int start = MenuPages.width("START", MenuPages.SMALL);
        layer(3, 180 + (60 - start) / 2, 300, 60 - (60 - start) / 2, 16, true, "START");
        layer(4, 20, 4, 200, 20, true, " ");
        layer(5, 20, 4, 200, 20, true, " ");
        layer(6, 20, 4, 200, 20, true, " ");
        layer(7, 20, 28, 200, 20, true, " ");
        widget(8, 0, 292, 60, 28, true, 83, 84);
        widget(9, 0, 116, 240, 28, false, 4);
        widget(10, 0, 240, 240, 50, false, 24, 35, 36);
        widget(11, 0, 0, 240, 28, true);
        widget(12, 20, 100, 200, 120, false, 86, 72, 73, 74);
        widget(13, 0, 0, 240, 320, true, 82, 85, 3);
        widget(14, 180, 30, 60, 20, false, 70);
        widget(15, 60, 292, 120, 28, true, 81, 22, 23, 25, 26, 27, 28);
        widget(16, 200, 30, 40, 20, true);
        widget(17, 0, 0, 1, 1, false);
        widget(18, 0, 140, 240, 28, false, 5);
        widget(19, 0, 0, 240, 320, false, 75, 76, 77, 78, 80);
        widget(20, 0, 160, 240, 56, false, 6, 7);
        widget(21, 0, 30, 240, 24, true, 29, 68, 69, 71);
        // Gauges (fuel, water: 16 high at most, growing upwards; service level) and the gear
        // slots are coloured from the triples 30..34 (gauge high, middle, low; gear on, off).
        bar(22, 8, 23, 12, 0, 0x20e020);
        bar(23, 24, 23, 12, 0, 0x20e020);
        bar(24, 20, 4, 200, 8, 0x20e020);
        bar(25, 60, 9, 10, 10, 0x808080);
        bar(26, 74, 9, 10, 10, 0x808080);
        bar(27, 88, 9, 10, 10, 0x808080);
        effect(28, 55, 4, 2, 0x404040);
        bar(81, 0, 0, 120, 28, 0x202020);
        bar(82, 0, 0, 240, 28, 0x202020);
        bar(83, 0, 0, 60, 28, 0x202020);
        layer(84, (60 - pause) / 2, 8, pause, 16, true, "PAUSE");
        bar(85, 180, 292, 60, 28, 0x202020);
        // The checkpoint number sits right of the stage name, clear of the stage frame 68.
        layer(29, 204, 4, 32, 16, true, " ");
        short[][] colours = {{32, 224, 32}, {224, 192, 32}, {224, 32, 32}, {255, 255, 255}, {128, 128, 128}};
        for (int i = 30; i <= 34; i++) {
            short[] colour = colours[i - 30];
            kind[i] = 6;
            body[i] = p -> p.shorts(colour);
        }
        layer(35, 20, 16, 200, 16, true, " ");
        layer(36, 20, 32, 200, 16, true, " ");
        layer(69, 28, 4, 172, 16, true, " ");
        layer(70, 0, 2, 60, 16, true, " ");
        layer(71, 28, 4, 172, 16, true, " ");
        int finish = MenuPages.width("FINISH", MenuPages.SMALL);
        layer(86, (200 - finish) / 2, 4, finish, 20, true, "FINISH");
        layer(72, 0, 28, 200, 20, true, " ");
        layer(73, 0, 52, 200, 20, true, " ");
        layer(74, 0, 76, 200, 20, true, " ");
        effect(68, 4, 2, 8, 0x606060);
        effect(75, 80, 40, 8, 0x606060);
        layer(76, 80, 100, 150, 20, true, " ");
        layer(77, 80, 124, 150, 20, true, " ");
        sprite(78, 68, 230, 8, 4, 0xffff00);
        kind[79] = 3;
        body[79] = p -> {
            frames(p, 5, 4, 4);
            p.obj(1).image(4, 4, 0xff0000, 255);
        };
        layer(80, 80, 70, 150, 20, true, " ");

        DataWriter.Page p = new DataWriter.Page(28, 53, 52, 50, 48);
        for (int i = 0; i < OBJECTS; i++) {
            if (i >= 37 && i <= 67) {
                p.objects++;
                p.ref(50, i - 37);
            } else {
                element(p, i, true);
            }
        }
    }
}
