import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu texts (page 49 and its variants 61..64, all identical) and the menu screens 29..41
 * (GameEngine.advanceTo; children 46, 53, 52, 49, 48). Readers: Unit.bind (objects 0, 1, 2),
 * GameScreen.bind/reset/finish, GameEngine.handleCommand/handleKey/handleSoftKey/layoutTextPanel/
 * showRecords, Unit.handleEvent (item restyle by itemKind; -125 runs its command).
 *
 * Every screen page: 0 Container (link) holding the whole tree, 1 and 2 LoadableNode soft keys,
 * 3 the root element, then what the page's kind reads. Objects after 0 are references to records
 * nested in object 0. A list item is a LoadableNode that holds its command; FIRE (key 17)
 * on the focused item runs it when the key is released. Screens whose root is no item are nested
 * in a LoadableNode that carries the screen's command, so FIRE reaches it while bubbling up.
 */
class MenuPages {
    static final int[] TEXT_PAGES = {49, 61, 62, 63, 64};

    static final String HELP_TEXT = "Race each rally stage as fast as you can.\r"
        + "UP or 2: gear up. DOWN or 8: gear down.\r"
        + "LEFT or 4, RIGHT or 6: change lane.\r"
        + "Watch the fuel and water gauges and stop at the service points; UP drives on.\r"
        + "Left soft key or OK: pause. Right soft key: start, and go on after the finish.\r"
        + "NEW RALLY drives all stages in a row; SINGLE STAGE races one stage.";
    static final String INFO_TEXT = "Get ready for the stage. Drive fast, keep clear of the rival and watch your gauges.\r"
        + "On the race screen, the right soft key (START) starts the race.";
    static final String ABOUT_TEXT = "Desert rally racing in stages.\rA Java ME phone game.";

    /** Page 49: the menu texts; screens refer to them by index (see t). */
    static final String[] TEXTS = {
        "MAIN MENU", "NEW RALLY", "SINGLE STAGE", "HIGH SCORES", "OPTIONS", "HELP", "ABOUT",
        "RESET SCORES", "SELECT", "NEXT", "STAGE", "SOUND", "VIBRATION", "STAGE INFO",
        "QUIT RACE", "CHOOSE VEHICLE", "CLASS 1", "CLASS 2", "CLASS 3", "CHOOSE STAGE",
        "STAGE 1", "STAGE 2", "STAGE 3", "STAGE 4", "STAGE 5", "STAGE 6", "STAGE 7",
        "RALLY MAP", "STANDINGS", "TOTAL TIME", "SCORE", "FINAL RANKING", "1.", "2.", "3.",
        ". PLACE", "START", "VERSION",
        // Dialog texts (page 31 objects 8..17)
        "QUIT", "The race in progress will be lost.", "Are you sure?",
        "EXIT", "Do you want to exit the game?",
        "SAVED RALLY", "A rally in progress was found.",
        "Continue it? NO starts a new rally and deletes the saved one.",
        "RESET", "Delete all high scores?",
        HELP_TEXT, INFO_TEXT, ABOUT_TEXT,
        "GO", "<", ">",
    };

    static int t(String s) {
        for (int i = 0; i < TEXTS.length; i++) {
            if (TEXTS[i].equals(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no menu text " + s);
    }

    static void texts() {
        for (int index : TEXT_PAGES) {
            DataWriter.Page p = new DataWriter.Page(index);
            for (String s : TEXTS) {
                p.top(15).text(s);
            }
        }
    }

    // ------------------------------------------------------------------ texts of page 48

    static final int OK = 0, BACK = 1, YES = 2, NO = 3, PAUSE = 4, MENU = 5, ON = 6, OFF = 7, CONTINUE = 8,
        EXIT = 9;

    /** A text source: a page-49 text, a page-48 text or a literal placeholder. */
    static final class Txt {
        final int page;
        final int index;
        final String literal;

        Txt(int page, int index, String literal) {
            this.page = page;
            this.index = index;
            this.literal = literal;
        }

        /** The string as shown, for the writer's own layout arithmetic. */
        String shown() {
            if (literal != null) {
                return literal;
            }
            return page == 49 ? TEXTS[index] : StartPagesTexts.general(index);
        }
    }

    static Txt m(String s) {
        return new Txt(49, t(s), null);
    }

    static Txt g(int i) {
        return new Txt(48, i, null);
    }

    static Txt lit(String s) {
        return new Txt(-1, -1, s);
    }

    /** Page 48's texts as the brief fixes them (StartPages writes them). */
    static final class StartPagesTexts {
        static final String[] GENERAL = {"OK", "BACK", "YES", "NO", "PAUSE", "MENU", "ON", "OFF", "CONTINUE", "EXIT"};

        static String general(int i) {
            return GENERAL[i];
        }
    }

    // ------------------------------------------------------------------ records

    /** One element record; written new the first time, as a reference to its slot afterwards. */
    abstract static class N {
        int slot = -1;
        final int kind;
        int x;
        int y;
        int w;
        int h;
        boolean visible = true;

        N(int kind, int x, int y, int w, int h) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        N hidden() {
            visible = false;
            return this;
        }

        abstract void body(DataWriter.Page p);

        void base(DataWriter.Page p) {
            p.base(x, y, w, h, visible);
        }
    }

    /** A nested record whose kind the reader reads (readObject(x, true, ...)). */
    static void put(DataWriter.Page p, N n) {
        if (n == null) {
            p.nul();
        } else if (n.slot >= 0) {
            p.own(n.slot);
        } else {
            n.slot = p.slots;
            p.obj(n.kind);
            n.body(p);
        }
    }

    /** A top-level object: a new record, or a reference record to an already written one. */
    static void top(DataWriter.Page p, N n) {
        if (n.slot >= 0) {
            p.objects++;
            p.own(n.slot);
        } else {
            n.slot = p.slots;
            p.top(n.kind);
            n.body(p);
        }
    }

    /** A top-level ByteString: a reference to a text of page 48 or 49. */
    static void topText(DataWriter.Page p, Txt s) {
        p.objects++;
        p.ref(s.page, s.index);
    }

    /** Container (kind 11): base, child count, child records. */
    static class Box extends N {
        final List<N> kids = new ArrayList<N>();

        Box(int x, int y, int w, int h, N... kids) {
            this(11, x, y, w, h, kids);
        }

        Box(int kind, int x, int y, int w, int h, N... kids) {
            super(kind, x, y, w, h);
            for (N k : kids) {
                this.kids.add(k);
            }
        }

        Box add(N k) {
            kids.add(k);
            return this;
        }

        void container(DataWriter.Page p) {
            base(p);
            p.c(kids.size());
            for (N k : kids) {
                put(p, k);
            }
        }

        void body(DataWriter.Page p) {
            container(p);
        }
    }

    /** LoadableNode (kind 12): Container, focus target, active, selected, pressed, itemKind, command. */
    static class Item extends Box {
        N target;
        boolean active = true;
        boolean selected;
        boolean pressed;
        int state;
        int command;

        Item(int x, int y, int w, int h, int state, int command, N... kids) {
            super(12, x, y, w, h, kids);
            this.state = state;
            this.command = command;
        }

        void body(DataWriter.Page p) {
            container(p);
            put(p, target);
            p.u8(active ? 1 : 0).u8(selected ? 1 : 0).u8(pressed ? 1 : 0).u8(state).u8(command);
        }
    }

    /** Panel (kind 18): Container, viewport, items, no arrows, vertical, centered. */
    static class PanelN extends Box {
        N view;
        N[] items;
        boolean vertical = true;

        PanelN(int kind, int x, int y, int w, int h, N view, N[] items, N... kids) {
            super(kind, x, y, w, h, kids);
            this.view = view;
            this.items = items;
        }

        void panel(DataWriter.Page p) {
            container(p);
            put(p, view);
            p.c(items.length);
            for (N i : items) {
                put(p, i);
            }
            p.nul().nul().u8(vertical ? 1 : 0).u8(0);
        }

        void body(DataWriter.Page p) {
            panel(p);
        }
    }

    /** ItemList (kind 13): Panel, initial selection, skip inactive items, wrap around. */
    static class ListN extends PanelN {
        int selection;

        ListN(int x, int y, int w, int h, N view, N[] items, int selection, N... kids) {
            super(13, x, y, w, h, view, items, kids);
            this.selection = selection;
        }

        void body(DataWriter.Page p) {
            panel(p);
            p.i32(selection).u8(1).u8(1);
        }
    }

    /** Layer (kind 10): base, text (kind 15 or a reference), font of page 53, spacing, -, wrapped. */
    static class Label extends N {
        final Txt text;
        final int font;
        final boolean wrapped;

        Label(int x, int y, int w, int h, Txt text, int font, boolean wrapped) {
            super(10, x, y, w, h);
            this.text = text;
            this.font = font;
            this.wrapped = wrapped;
        }

        void body(DataWriter.Page p) {
            base(p);
            if (text.literal != null) {
                p.make().text(text.literal);
            } else {
                p.ref(text.page, text.index);
            }
            p.ref(53, font).i32(0).c(0).i32(wrapped ? 1 : 0);
        }
    }

    /** Sprite (kind 19) showing a Cell of a child page. */
    static class Pic extends N {
        final int page;
        final int index;

        Pic(int x, int y, int w, int h, int page, int index) {
            super(19, x, y, w, h);
            this.page = page;
            this.index = index;
        }

        void body(DataWriter.Page p) {
            base(p);
            p.ref(page, index).u8(0).u8(0).u8(0).u8(0).c(0);
        }
    }

    /** ColoredElement (kind 14): a filled box. */
    static class Dot extends N {
        final int rgb;

        Dot(int x, int y, int w, int h, int rgb) {
            super(14, x, y, w, h);
            this.rgb = rgb;
        }

        void body(DataWriter.Page p) {
            base(p);
            p.i32(1).c(rgb >> 16 & 255).c(rgb >> 8 & 255).c(rgb & 255);
        }
    }

    /** ToneMixer (kind 17) with no target yet, absolute values, and the given key table. */
    static class Mixer extends N {
        final short[] keys;

        Mixer(short[] keys) {
            super(17, 0, 0, 0, 0);
            this.keys = keys;
        }

        void body(DataWriter.Page p) {
            p.nul().i32(5).u8(1).make().shorts(keys);
        }
    }

    /** AnimationList (kind 9): delay, running, period, animations. */
    static class Anims extends N {
        final N[] items;

        Anims(N... items) {
            super(9, 0, 0, 0, 0);
            this.items = items;
        }

        void body(DataWriter.Page p) {
            p.i32(0).u8(0).i32(0).c(items.length);
            for (N i : items) {
                put(p, i);
            }
        }
    }

    // ------------------------------------------------------------------ layout helpers

    static final int SMALL = 0;
    static final int LARGE = 1;
    static final int SMALL_LINE = 16;
    static final int LARGE_LINE = 18;

    /** Width of s in the font StartPages draws page 53 from (bold sans-serif 12 / 14). */
    static int width(String s, int font) {
        java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, font == SMALL ? 12 : 14);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(face);
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += metrics.charWidth(s.charAt(i));
        }
        return sum;
    }

    /** A one-line label centred in a box of width boxW (the code re-centres most of them). */
    static Label centred(int boxW, int y, Txt text, int font) {
        int textWidth = Math.min(boxW, Math.max(1, width(text.shown(), font)));
        return new Label((boxW - textWidth) / 2, y, textWidth, font == SMALL ? SMALL_LINE : LARGE_LINE, text, font, false);
    }

    static Label title(Txt text) {
        return centred(240, 14, text, LARGE);
    }

    /** A soft key: a LoadableNode on the bottom bar with a centred label (restyle kind 2). */
    static Item softKey(boolean left, Txt text, int command) {
        Item k = new Item(left ? 4 : 156, 298, 80, 20, 2, command, centred(80, 2, text, SMALL));
        return k;
    }

    static Item hiddenKey(boolean left) {
        Item k = new Item(left ? 4 : 156, 298, 80, 20, 2, 0);
        k.visible = false;
        k.active = false;
        return k;
    }

    /** A menu item of restyle kind 3: a label child 0 centred in the item; command = the item's command. */
    static Item entry(int x, int y, int w, Txt text, int command, boolean first) {
        int font = first ? LARGE : SMALL;
        Item i = new Item(x, y, w, 20, 3, command, centred(w, 2, text, font));
        i.selected = first;
        return i;
    }

    /**
     * A vertical menu: the ItemList (full screen, so labels centre on it) whose child 0 is the
     * viewport holding the items; extra children (a title) follow the viewport.
     */
    static ListN menu(int y, int itemW, int pitch, Txt[] texts, int[] commands, N... extra) {
        int x = (240 - itemW) / 2;
        N[] items = new N[texts.length];
        Box view = new Box(x, y, itemW, pitch * texts.length);
        for (int i = 0; i < texts.length; i++) {
            items[i] = entry(0, pitch * i, itemW, texts[i], commands[i], i == 0);
            view.add(items[i]);
        }
        ListN list = new ListN(0, 0, 240, 296, view, items, 0, view);
        for (N e : extra) {
            list.add(e);
        }
        return list;
    }

    /** The selection marker drawn left of the selected item (GameScreen/Unit move it). */
    static Pic cursor() {
        return new Pic(0, 0, 16, 16, 52, 2);
    }

    /**
     * Writes a screen page: object 0 the link container (background, bar, content, soft keys),
     * then the soft keys, then the given objects (N records or Txt references).
     */
    static void screen(int index, Item left, Item right, N[] content, Object... objects) {
        DataWriter.Page p = new DataWriter.Page(index, 46, 53, 52, 49, 48);
        Box link = new Box(0, 0, 240, 320, new Pic(0, 0, 240, 320, 46, 0), new Pic(0, 296, 240, 24, 52, 1));
        for (N c : content) {
            link.add(c);
        }
        link.add(left).add(right);
        top(p, link);
        top(p, left);
        top(p, right);
        for (Object o : objects) {
            if (o instanceof Txt) {
                topText(p, (Txt) o);
            } else {
                top(p, (N) o);
            }
        }
    }

    // ------------------------------------------------------------------ the screens

    static void screens() {
        mainMenu();
        highScores();
        dialog();
        options();
        textScreen(33, m("HELP"), m(HELP_TEXT), 1, g(OK));
        about();
        finalRanking();
        pause();
        choice(37, m("CHOOSE VEHICLE"), new Txt[] {m("CLASS 1"), m("CLASS 2"), m("CLASS 3"), g(BACK)},
            new int[] {30, 31, 32, 1});
        choice(38, m("CHOOSE STAGE"), new Txt[] {m("STAGE 1"), m("STAGE 2"), m("STAGE 3"), m("STAGE 4"),
            m("STAGE 5"), m("STAGE 6"), m("STAGE 7"), g(BACK)}, new int[] {33, 34, 35, 36, 37, 38, 39, 1});
        textScreen(39, m("STAGE INFO"), m(INFO_TEXT), 49, m("NEXT"));
        rallyMap();
        standings();
    }

    /** 29, kind 5: 3 menu (commands 44, 43, 5, 6, 7, 9, 15, 10), 4 cursor sprite. */
    static void mainMenu() {
        Pic cur = cursor();
        ListN list = menu(56, 200, 26,
            new Txt[] {m("NEW RALLY"), m("SINGLE STAGE"), m("HIGH SCORES"), m("OPTIONS"), m("HELP"), m("ABOUT"),
                m("RESET SCORES"), g(EXIT)},
            new int[] {44, 43, 5, 6, 7, 9, 15, 10}, title(m("MAIN MENU")));
        screen(29, softKey(true, m("SELECT"), 19), softKey(false, g(EXIT), 10), new N[] {list, cur}, list, cur);
    }

    /**
     * 30, kind 8 (showRecords): 3 menu with one BACK item, 4 and 5 Panels (columns; child 0 holds
     * three row cells), 6 and 7 Layers (page title), 8..13 Layers (row texts, 8 + 2 row in column
     * 4, 9 + 2 row in column 5). Column 5 and Layer 7 are hidden copies (the code fills both with
     * the same texts). Objects 1 and 2 are the arrow items: 1 has restyle kind 6 (command 40,
     * previous page), 2 kind 7 (command 41, next page). LEFT presses 1 and RIGHT presses 2
     * (GameScreen kind 8 maps them to keys 21 and 20); the right soft key presses 2 too, but the
     * left soft key (and FIRE) runs the focused item, the list's BACK. So the BACK item itself
     * sits on the bar as the left soft-key label, item 2 is the right one (NEXT), and item 1 is
     * the "<" left of the page title, with a plain ">" on its right for RIGHT.
     */
    static void highScores() {
        Label[] rows = new Label[6];
        PanelN[] columns = new PanelN[2];
        for (int c = 0; c < 2; c++) {
            Box view = new Box(0, 0, 220, 96);
            N[] cells = new N[3];
            for (int r = 0; r < 3; r++) {
                rows[2 * r + c] = new Label(0, 4, 200, SMALL_LINE, lit(""), SMALL, false);
                // Cells start 1 wide; fitLabels widens them to the text, then they are centred.
                cells[r] = new Box(0, 32 * r, 1, 24, rows[2 * r + c]);
                view.add(cells[r]);
            }
            columns[c] = new PanelN(18, 10, 96, 220, 96, view, cells, view);
        }
        columns[1].visible = false;
        Label name = new Label(0, 0, 240, LARGE_LINE, lit(""), LARGE, false);
        Label copy = new Label(0, 0, 240, LARGE_LINE, lit(""), LARGE, false);
        copy.visible = false;
        Box header = new Box(0, 60, 240, 20, name, copy);
        // The focused BACK item, placed and drawn as a soft-key label (restyle kind 0: no font
        // change), so the left soft key's label is the item the key runs.
        Item back = softKey(true, g(BACK), 1);
        back.state = 0;
        back.selected = true;
        back.x = 0;
        back.y = 0;
        Box view = new Box(4, 298, 80, 20, back);
        ListN list = new ListN(0, 0, 240, 320, view, new N[] {back}, 0, view);
        Item next = softKey(false, m("NEXT"), 41);
        next.state = 7;
        next.pressed = true;
        Item previous = new Item(8, 60, 24, 20, 6, 40, centred(24, 0, m("<"), LARGE));
        previous.pressed = true;
        Label more = new Label(208, 60, 24, LARGE_LINE, m(">"), LARGE, false);
        more.x = 208 + (24 - width(">", LARGE)) / 2;
        more.w = width(">", LARGE);
        screen(30, previous, next,
            new N[] {title(m("HIGH SCORES")), header, more, columns[0], columns[1], list},
            list, columns[0], columns[1], name, copy, rows[0], rows[1], rows[2], rows[3], rows[4], rows[5]);
    }

    /**
     * 31, kinds 6, 7, 9, 10, 11: 3 ItemList (child 0 = the YES/NO row, moved under the text;
     * YES runs 13, NO runs 14, i.e. handleSoftKey; YES is focused first). The left soft key and
     * FIRE run the focused item, so its label is SELECT (command 19, the same action); the right
     * soft key is NO (14) whatever is focused. 4 Panel (text box), 5 title, 6 extra text,
     * 7 body (both wrapped), 8..10 quit texts (kinds 10, 11: title, extra, body), 11/12 exit
     * (kind 6: title, body), 13..15 saved rally (kind 9: title, extra, body), 16/17 reset (kind 7).
     */
    static void dialog() {
        Label title = new Label(0, 0, 220, LARGE_LINE, lit(""), LARGE, false);
        Label extra = new Label(0, 28, 220, 14, lit(""), SMALL, true);
        Label body = new Label(0, 48, 220, 14, lit(""), SMALL, true);
        Box textView = new Box(0, 0, 220, 200, title, extra, body);
        PanelN text = new PanelN(18, 10, 40, 220, 200, textView, new N[] {title}, textView);
        Item yes = entry(0, 0, 80, g(YES), 13, true);
        Item no = entry(100, 0, 80, g(NO), 14, false);
        Box row = new Box(30, 250, 180, 20, yes, no);
        ListN list = new ListN(0, 0, 240, 296, row, new N[] {yes, no}, 0, row, text);
        list.vertical = false;
        screen(31, softKey(true, m("SELECT"), 19), softKey(false, g(NO), 14), new N[] {list},
            list, text, title, extra, body,
            m("QUIT"), m("The race in progress will be lost."), m("Are you sure?"),
            m("EXIT"), m("Do you want to exit the game?"),
            m("SAVED RALLY"), m("A rally in progress was found."),
            m("Continue it? NO starts a new rally and deletes the saved one."),
            m("RESET"), m("Delete all high scores?"));
    }

    /**
     * 32, kind 12: 3 ItemList of rows SOUND (20), VIBRATION (21), STAGE INFO (51), BACK (1); each
     * option row (restyle kind 5) has child 0 its label and child 1 an ItemList (the row's focus
     * target) whose children 0 and 1 are the arrows "<" and ">" (shown on the focused row) and
     * child 2 the viewport with the two values ON (index 0) and OFF, one showing at a time; both
     * values run the row's command. 4 cursor sprite.
     */
    static void options() {
        Txt[] names = {m("SOUND"), m("VIBRATION"), m("STAGE INFO")};
        int[] commands = {20, 21, 51};
        Box view = new Box(20, 70, 200, 4 * 30);
        N[] rows = new N[4];
        for (int i = 0; i < 3; i++) {
            int font = i == 0 ? LARGE : SMALL;
            Item on = new Item(0, 0, 56, 20, 0, commands[i], centred(56, 2, g(ON), font));
            on.selected = true;
            Item off = new Item(56, 0, 56, 20, 0, commands[i], centred(56, 2, g(OFF), font));
            Box values = new Box(14, 0, 56, 20, on, off);
            Item prev = new Item(0, 0, 14, 20, 0, 0, centred(14, 2, lit("<"), SMALL));
            Item next = new Item(70, 0, 14, 20, 0, 0, centred(14, 2, lit(">"), SMALL));
            prev.visible = i == 0;
            next.visible = i == 0;
            ListN pair = new ListN(112, 0, 84, 20, values, new N[] {on, off}, 0, prev, next, values);
            pair.vertical = false;
            Item row = new Item(0, 30 * i, 200, 20, 5, commands[i],
                new Label(12, 2, 96, SMALL_LINE, names[i], font, false), pair);
            row.target = pair;
            row.selected = i == 0;
            rows[i] = row;
            view.add(row);
        }
        rows[3] = entry(0, 90, 200, g(BACK), 1, false);
        view.add(rows[3]);
        Pic cur = cursor();
        ListN list = new ListN(0, 0, 240, 296, view, rows, 0, view, title(m("OPTIONS")));
        screen(32, softKey(true, m("SELECT"), 19), softKey(false, g(BACK), 18), new N[] {list, cur}, list, cur);
    }

    /**
     * 33 (kind 13, help) and 39 (kind 19, pre-race info): 3 ItemList whose one item (restyle
     * kind 4, command = FIRE's action) holds child 0 a Panel with the wrapped text (layoutTextPanel lays
     * it out).
     */
    static void textScreen(int index, Txt name, Txt text, int command, Txt ok) {
        Label body = new Label(0, 0, 220, 14, text, SMALL, true);
        Box textView = new Box(0, 0, 220, 236, body);
        PanelN panel = new PanelN(18, 0, 0, 220, 236, textView, new N[] {body}, textView);
        Item item = new Item(0, 0, 220, 236, 4, command, panel);
        item.selected = true;
        Box view = new Box(10, 44, 220, 236, item);
        ListN list = new ListN(0, 0, 240, 296, view, new N[] {item}, 0, view, title(name));
        screen(index, softKey(true, ok, command), softKey(false, g(BACK), 18), new N[] {list}, list);
    }

    /** 34, kind 14: 3 ItemList with a BACK item (and the about text), 4 Layer (version text). */
    static void about() {
        Label version = new Label(130, 200, 90, SMALL_LINE, lit(""), SMALL, false);
        Label versionName = new Label(20, 200, 100, SMALL_LINE, m("VERSION"), SMALL, false);
        Label text = new Label(20, 60, 200, 14, m(ABOUT_TEXT), SMALL, true);
        Item back = entry(0, 0, 100, g(BACK), 1, true);
        Box view = new Box(70, 250, 100, 20, back);
        ListN list = new ListN(0, 0, 240, 296, view, new N[] {back}, 0, view, text, versionName, version);
        screen(34, softKey(true, g(BACK), 1), softKey(false, g(BACK), 18),
            new N[] {title(m("ABOUT")), list}, list, version);
    }

    /**
     * 35, kind 22: 3 Panel (three ranking rows), 4..6 Layers (places), 7..9 Layers (times),
     * 10 Layer (the player's time; its font marks the player's row), 11 Layer (place text),
     * 12 ByteString (place suffix). FIRE returns to the main menu (command 3 of the item that
     * holds the panel).
     */
    static void finalRanking() {
        Label[] places = new Label[3];
        Label[] times = new Label[3];
        Box view = new Box(0, 0, 200, 96);
        N[] rows = new N[3];
        for (int r = 0; r < 3; r++) {
            places[r] = new Label(0, 4, 30, SMALL_LINE, m((r + 1) + "."), SMALL, false);
            times[r] = new Label(50, 4, 150, SMALL_LINE, lit(""), SMALL, false);
            rows[r] = new Box(0, 32 * r, 200, 24, places[r], times[r]);
            view.add(rows[r]);
        }
        PanelN panel = new PanelN(18, 20, 50, 200, 96, view, rows, view);
        Label mine = new Label(20, 170, 200, LARGE_LINE, lit(""), LARGE, false);
        Label place = new Label(20, 200, 200, LARGE_LINE, lit(""), LARGE, false);
        Item holder = new Item(0, 0, 240, 296, 0, 3, panel, mine, place);
        screen(35, softKey(true, g(MENU), 3), hiddenKey(false), new N[] {title(m("FINAL RANKING")), holder},
            panel, places[0], places[1], places[2], times[0], times[1], times[2], mine, place, m(". PLACE"));
    }

    /** 36, kind 16: 3 menu (CONTINUE 1, OPTIONS 6, HELP 7, QUIT RACE 16, EXIT 17), 4 cursor. */
    static void pause() {
        Pic cur = cursor();
        ListN list = menu(80, 200, 26,
            new Txt[] {g(CONTINUE), m("OPTIONS"), m("HELP"), m("QUIT RACE"), g(EXIT)},
            new int[] {1, 6, 7, 16, 17}, title(g(PAUSE)));
        screen(36, softKey(true, m("SELECT"), 19), softKey(false, g(CONTINUE), 1), new N[] {list, cur}, list, cur);
    }

    /** 37 (kind 17, vehicles: 30..32) and 38 (kind 18, stages: 33..39): 3 menu, last item BACK. */
    static void choice(int index, Txt name, Txt[] texts, int[] commands) {
        ListN list = menu(56, 200, 26, texts, commands, title(name));
        screen(index, softKey(true, m("SELECT"), 19), softKey(false, g(BACK), 18), new N[] {list}, list);
    }

    /**
     * 40, kind 20: 3..9 stage markers (3 is also the root: an item whose FIRE runs command 2,
     * the race), 10..16 Layers (stage names), 17 Font (the current stage's), 18 AnimationList
     * holding 19 and 20, two ToneMixers (visibility, always on: the code stops the list).
     */
    static void rallyMap() {
        int[][] at = {{30, 250}, {70, 220}, {40, 185}, {90, 150}, {50, 115}, {100, 80}, {60, 50}};
        N[] markers = new N[7];
        Label[] names = new Label[7];
        Box map = new Box(0, 0, 240, 296);
        for (int i = 0; i < 7; i++) {
            int x = at[i][0];
            int y = at[i][1];
            if (i == 0) {
                markers[i] = new Item(x, y, 12, 12, 0, 2, new Dot(0, 0, 12, 12, 0xffd040));
            } else {
                markers[i] = new Dot(x, y, 12, 12, 0xffd040).hidden();
            }
            names[i] = new Label(x + 20, y - 2, width(TEXTS[t("STAGE " + (i + 1))], SMALL), SMALL_LINE,
                m("STAGE " + (i + 1)), SMALL, false);
            map.add(markers[i]).add(names[i]);
        }
        short[] on = {1, 1, 0, 0, 0, 0, 0, 1};
        Mixer a = new Mixer(on);
        Mixer b = new Mixer(on);
        Anims hud = new Anims(a, b);
        DataWriter.Page p = new DataWriter.Page(40, 46, 53, 52, 49, 48);
        Item left = softKey(true, m("GO"), 2);
        Item right = softKey(false, g(MENU), 3);
        Box link = new Box(0, 0, 240, 320, new Pic(0, 0, 240, 320, 46, 0), new Pic(0, 296, 240, 24, 52, 1),
            title(m("RALLY MAP")), map, left, right);
        top(p, link);
        top(p, left);
        top(p, right);
        for (N n : markers) {
            top(p, n);
        }
        for (N n : names) {
            top(p, n);
        }
        p.objects++;
        p.ref(53, LARGE);
        top(p, hud);
        top(p, a);
        top(p, b);
    }

    /**
     * 41, kind 21: 3 ItemList (CONTINUE 49, MENU 3; it also holds the captions and the three
     * result Layers so they centre), 4 Layer (score), 5 Layer (total time), 6 Layer (stage name).
     * The left soft key and FIRE run the focused item (SELECT); the right soft key is MENU.
     */
    static void standings() {
        Label stage = new Label(0, 70, 200, LARGE_LINE, lit(""), LARGE, false);
        Label time = new Label(0, 126, 200, LARGE_LINE, lit(""), LARGE, false);
        Label score = new Label(0, 182, 200, LARGE_LINE, lit(""), LARGE, false);
        Item cont = entry(0, 0, 100, g(CONTINUE), 49, true);
        Item menu = entry(0, 24, 100, g(MENU), 3, false);
        Box view = new Box(70, 230, 100, 48, cont, menu);
        ListN list = new ListN(0, 0, 240, 296, view, new N[] {cont, menu}, 0, view,
            centred(240, 50, m("STAGE"), SMALL), stage, centred(240, 106, m("TOTAL TIME"), SMALL), time,
            centred(240, 162, m("SCORE"), SMALL), score);
        screen(41, softKey(true, m("SELECT"), 19), softKey(false, g(MENU), 3),
            new N[] {title(m("STANDINGS")), list}, list, score, time, stage);
    }
}
