import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: the archive's start pages, and the MIDlet run headless in MicroEmulator (its own
 * class loader, so its classes are reached by reflection) from startApp to the main menu.
 */
public class StartTest {
    private static HostRun run;
    private static ColorTable table;
    private static Locale locale;

    @BeforeClass
    public static void start() throws Exception {
        locale = Locale.getDefault();
        // An unknown locale makes the game ask for the language (screen 4) before the main menu.
        Locale.setDefault(new Locale("xx"));
        run = HostRun.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        run.stop();
        Locale.setDefault(locale);
    }

    private static ParseState page(int index, ParseState... children) {
        ParseState page = GameEngine.newPage(index, table);
        page.dependencyCount = children.length;
        page.dependencies = children;
        return GameEngine.requestPage(page, false, null);
    }

    private static Object get(int i, ParseState page) {
        return GameEngine.getObject(i, page);
    }

    @Test
    public void archiveHoldsWhatTheStartScreensRead() {
        PrintStream out = System.out;
        // openResource asks System.out's class for "/d.0"; java.base's own class finds no class-path
        // resource on Java 9+, a subclass from here does.
        System.setOut(new PrintStream(out) { });
        try {
            GameEngine.dakarState = new SceneState();
            GameEngine.screen = new RectPainter(new int[] {240, 320, 24});
            new Game();
            table = new ColorTable(GameEngine.concat(GameEngine.fromString("d").bytes, new ByteString()));
            ParseState splash = page(43);
            for (int i = 3; i < 7; i++) {
                assertEquals(320, ((Cell) get(i, splash)).height);
            }
            assertSame(get(3, splash), ((Sprite) get(7, splash)).frameData);
            ParseState fonts = page(53);
            for (int i = 0; i < 2; i++) {
                Font font = (Font) get(i, fonts);
                assertEquals(95, font.glyphMap[2]);
                assertTrue(GameEngine.measureText(GameEngine.fromString("OK"), 0, 2, true, font) > 10);
            }
            ParseState title = page(42);
            for (ParseState p : new ParseState[] {page(44), page(45, title)}) {
                assertTrue(get(0, p) instanceof Container && get(2, p) instanceof LoadableNode);
            }
            ParseState menu = page(47, page(46), fonts, page(52));
            assertEquals(5, ((ItemList) get(3, menu)).count);
            assertTrue(get(4, menu) instanceof Sprite);
            assertEquals(10, page(55).objects.length);
            assertEquals('M', ((Mask) get(0, page(56))).data[0]);
        } finally {
            System.setOut(out);
        }
    }

    @Test(timeout = 30000)
    public void startAppReachesTheMainMenu() throws Exception {
        String seen = "";
        Object shown = null;
        while (!seen.endsWith(" 5")) {
            Thread.sleep(20);
            Object screen = run.screen();
            if (screen != null && screen != shown) {
                // A newly bound screen: note its kind, then skip it with the left soft key.
                shown = screen;
                seen += " " + HostRun.field(screen, "kind");
                if (!seen.endsWith(" 5")) {
                    run.key(-6);
                }
            }
        }
        assertTrue(seen, seen.endsWith(" 4 5"));
    }
}
