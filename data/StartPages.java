import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The shared pages (42, 46, 48, 51..60) and the start screens: 43 splash (StartupScreen kind 1),
 * 44 and 45 title screens (kinds 3 and 2), 47 language menu (GameScreen kind 4).
 */
class StartPages {
    static final String[] GENERAL = {"OK", "BACK", "YES", "NO", "PAUSE", "MENU", "ON", "OFF", "CONTINUE", "EXIT"};
    /** Page 51; null marks an index no code reads. */
    static final String[] STRINGS = {":", null, null, "--:--:--", "STAGE 1", "STAGE 2", "STAGE 3", "STAGE 4",
        "STAGE 5", "STAGE 6", "STAGE 7", "RALLY", null, null, null, null, "(", " PTS)", "+", "-"};

    static void shared() {
        new DataWriter.Page(42).top(1).image(240, 320, 0x603010, 255);
        new DataWriter.Page(46).top(1).image(240, 320, 0x102040, 255);
        int[] general = {48, 57, 58, 59, 60};
        for (int page : general) {
            DataWriter.Page p = new DataWriter.Page(page);
            for (String s : GENERAL) {
                p.top(15).text(s);
            }
        }
        DataWriter.Page p = new DataWriter.Page(51, 48);
        for (String s : STRINGS) {
            if (s == null) {
                p.objects++;
                p.nul();
            } else {
                p.top(15).text(s);
            }
        }
        p = new DataWriter.Page(52);
        p.top(1).image(240, 320, 0x102040, 255);
        p.top(1).image(240, 24, 0x303030, 255);
        p.top(1).image(200, 20, 0x904020, 255);
        p.top(7).bytes(new byte[] {7, 12, 3, 0, 14, 9, 5, 1, 11, 15, 2, 8, 13, 6, 10, 4});
        p = new DataWriter.Page(53);
        font(p, 12, 14, 0xffffff);
        font(p, 14, 17, 0xffd040);
        p = new DataWriter.Page(54);
        p.top(19).base(4, 4, 16, 16, true).obj(1).image(16, 16, 0xc0c0c0, 255).u8(0).u8(0).u8(0).u8(0).c(0);
        p = new DataWriter.Page(55);
        for (int i = 0; i < 10; i++) {
            p.top(22).bytes(DataWriter.midi(60 + 2 * i));
        }
        new DataWriter.Page(56).top(22).bytes(DataWriter.midi(72));
    }

    static void screens() {
        // 43: splash. The sprite starts on frame 0 (object 3 refers to its image); 4..6 follow.
        DataWriter.Page p = new DataWriter.Page(43);
        p.top(11).base(0, 0, 240, 320, true).c(1);
        int sprite = p.slots;
        p.obj(19).base(0, 0, 240, 320, true);
        int first = p.slots;
        p.obj(1).image(240, 320, 0x000000, 255).u8(0).u8(0).u8(0).u8(0).c(0);
        softKeys(p);
        p.objects++;
        p.own(first);
        p.top(1).image(240, 320, 0x202020, 255);
        p.top(1).image(240, 320, 0x404040, 255);
        p.top(1).image(240, 320, 0x606060, 255);
        p.objects++;
        p.own(sprite);
        // 44 and 45: title screens, one full-screen picture each.
        p = new DataWriter.Page(44);
        p.top(11).base(0, 0, 240, 320, true).c(1);
        p.obj(19).base(0, 0, 240, 320, true).obj(1).image(240, 320, 0x805020, 255).u8(0).u8(0).u8(0).u8(0).c(0);
        softKeys(p);
        p = new DataWriter.Page(45, 42);
        p.top(11).base(0, 0, 240, 320, true).c(1);
        p.obj(19).base(0, 0, 240, 320, true).ref(42, 0).u8(0).u8(0).u8(0).u8(0).c(0);
        softKeys(p);
        languageMenu();
    }

    /** 47: background, selection box, five language items (commands 25..29), soft-key bar. */
    static void languageMenu() {
        String[] names = {"ENGLISH", "FRANCAIS", "ESPANOL", "ITALIANO", "DEUTSCH"};
        int[] commands = {26, 25, 27, 28, 29};
        DataWriter.Page p = new DataWriter.Page(47, 46, 53, 52);
        p.top(11).base(0, 0, 240, 320, true).c(5);
        p.obj(19).base(0, 0, 240, 320, true).ref(46, 0).u8(0).u8(0).u8(0).u8(0).c(0);
        int box = p.slots;
        p.obj(19).base(20, 98, 200, 20, true).ref(52, 2).u8(0).u8(0).u8(0).u8(0).c(0);
        p.obj(19).base(0, 296, 240, 24, true).ref(52, 1).u8(0).u8(0).u8(0).u8(0).c(0);
        // The list: its only child is the viewport, which holds the items.
        int list = p.slots;
        p.obj(13).base(0, 100, 240, 120, true).c(1);
        int view = p.slots;
        p.obj(11).base(0, 0, 240, 120, true).c(names.length);
        int[] items = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = p.slots;
            p.obj(12).base(44, 24 * i, 152, 16, true).c(1);
            // Unit.handleEvent puts the 200 px box 24 px left of the focused label and 2 px above
            // the item, so the box sits behind the 152 px item with 24 px to spare on each side
            // only while the label starts at the item's left edge. The labels are written as
            // wrapped, which GameScreen.reset's fitLabels sizes without centring them.
            label(p, 0, 0, 152, 16, names[i], true);
            p.nul().u8(1).u8(0).u8(0).u8(3).u8(commands[i]);
        }
        p.own(view).c(names.length);
        for (int item : items) {
            p.own(item);
        }
        p.nul().nul().u8(1).u8(0).i32(-1).u8(1).u8(1);
        // The left soft key, in the container: fire and the left key both choose the item.
        int ok = p.slots;
        p.obj(12).base(4, 300, 80, 16, true).c(1);
        int okWidth = MenuPages.width("OK", MenuPages.SMALL);
        label(p, (80 - okWidth) / 2, 0, okWidth, 16, "OK", false);
        p.nul().u8(1).u8(0).u8(0).u8(2).u8(0);
        p.objects++;
        p.own(ok);
        hiddenKey(p, 160);
        p.objects++;
        p.own(list);
        p.objects++;
        p.own(box);
    }

    /** Objects 1 and 2, the soft keys, hidden. */
    private static void softKeys(DataWriter.Page p) {
        hiddenKey(p, 0);
        hiddenKey(p, 160);
    }

    /** A hidden, empty soft key (LoadableNode, kind 12) as a top-level object. */
    private static void hiddenKey(DataWriter.Page p, int x) {
        p.top(12).base(x, 296, 80, 24, false).c(0).nul().u8(0).u8(0).u8(0).u8(0).u8(0);
    }

    /** A Layer (kind 10) in the small font of page 53; a wrapped one keeps its width and place. */
    private static void label(DataWriter.Page p, int x, int y, int w, int h, String text, boolean wrapped) {
        p.obj(10).base(x, y, w, h, true).make().text(text).ref(53, 0).i32(0).c(0).i32(wrapped ? 1 : 0);
    }

    /**
     * A Font (kind 20): glyph map (kind 21: length, line height), then a FrameTable (kind 3) of the
     * printable ASCII glyphs, each frame {x, y, w, h, 0, 0, advance, code}, over a two-colour sheet
     * drawn from the standard sans-serif face.
     */
    private static void font(DataWriter.Page p, int size, int line, int rgb) {
        java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(face);
        int cols = 16;
        int cell = metrics.charWidth('W') + 2;
        // Each glyph box is ascent + descent tall, so descenders stay inside it; the sheet rows
        // are that tall too, so no box reaches into the glyph below. Frame short 5 puts the box
        // where the baseline sits in the line.
        int glyph = metrics.getAscent() + metrics.getDescent();
        int row = Math.max(line, glyph);
        int w = cols * cell;
        int h = 6 * row;
        BufferedImage sheet = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(face);
        g.setColor(Color.WHITE);
        int top = (line - glyph) / 2;
        p.top(20).make().i32(3 + 95).c(line);
        p.obj(3).make().c(95);
        for (int ch = 32; ch < 127; ch++) {
            int x = (ch - 32) % cols * cell;
            int y = (ch - 32) / cols * row;
            int advance = metrics.charWidth(ch);
            g.drawString(String.valueOf((char) ch), x, y + metrics.getAscent());
            p.c(x).c(y).c(advance).c(glyph).c(0).c(top).c(advance).c(ch);
        }
        byte[] rows = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rows[y * (w + 1) + 1 + x] = (byte) ((sheet.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
            }
        }
        p.obj(1).png(w, h, new int[] {0, rgb}, new int[] {0, 255}, rows);
    }
}
