import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus run from the canvas keys in MicroEmulator (headless): one MIDlet, the cases in order,
 * each starting and ending on the main menu; exit comes last. The f_ cases need no host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    private static HostRun run;
    private static Locale locale;

    @BeforeClass
    public static void start() throws Exception {
        locale = Locale.getDefault();
        // An unknown locale makes the game ask for the language (screen 4).
        Locale.setDefault(new Locale("xx"));
        run = HostRun.start("--rms", "memory");
        run.skipTo(4);
    }

    @AfterClass
    public static void stop() throws Exception {
        Locale.setDefault(locale);
    }

    private static Object world(String name) throws Exception {
        return HostRun.field(run.world(), name);
    }

    private static int selected(Object screen) throws Exception {
        return ((Number) HostRun.field(HostRun.field(screen, "menu"), "selected")).intValue();
    }

    @Test(timeout = 20000)
    public void a_languageMenuStoresTheChoiceAndShowsTheMainMenu() throws Exception {
        Object menu = run.waitFor(4, 5000);
        run.keys(4, DOWN);
        assertEquals(1, selected(menu));
        run.keys(5, FIRE);
        assertEquals((byte) 5, world("language"));
    }

    @Test(timeout = 20000)
    public void b_mainMenuMovesWrapsAndGoesBack() throws Exception {
        Object menu = run.waitFor(5, 3000);
        run.keys(5, UP);
        assertEquals(7, selected(menu));
        run.keys(5, DOWN, DOWN);
        assertEquals(1, selected(menu));
        // SINGLE STAGE, then the vehicle list's right soft key (command 18) pops back.
        run.keys(17, FIRE);
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 20000)
    public void c_optionsSwitchOffAndOnAndOpenOnTheSavedState() throws Exception {
        run.keys(12, DOWN, DOWN, DOWN, SOFT_L);
        run.keys(12, RIGHT, FIRE, DOWN, RIGHT, FIRE, DOWN, RIGHT, FIRE);
        assertEquals(Boolean.FALSE, world("soundEnabled"));
        assertEquals(Boolean.FALSE, world("vibrationEnabled"));
        assertEquals(Boolean.FALSE, world("stageInfoEnabled"));
        run.keys(12, LEFT, FIRE);
        assertEquals(Boolean.TRUE, world("stageInfoEnabled"));
        run.keys(5, SOFT_R);
        // Leaving wrote record 1 (language, direct start, sound, vibration), which a start reads.
        ByteStream in = new ByteStream(GameEngine.recordName(1), (byte) 0);
        assertTrue(in.valid);
        assertEquals(5, GameEngine.readByte(in));
        assertEquals(1, GameEngine.readByte(in));
        assertEquals(0, GameEngine.readByte(in));
        assertEquals(0, GameEngine.readByte(in));
        // Opened again, the sound row shows OFF (index 1 of its pair).
        Object options = run.keys(12, DOWN, DOWN, DOWN, FIRE);
        Object row = ((Object[]) HostRun.field(HostRun.field(options, "menu"), "items"))[0];
        assertEquals(1, HostRun.field(HostRun.field(HostRun.field(row, "firstChild"), "next"), "selected"));
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 20000)
    public void d_highScoresStepThroughTheEightPagesAndWrap() throws Exception {
        run.keys(8, DOWN, DOWN, FIRE);
        assertEquals(0, world("page"));
        // RIGHT steps forward through the eight pages back to 0; LEFT from 0 wraps to 7.
        for (int i = 1; i <= 9; i++) {
            run.key(i < 9 ? RIGHT : LEFT);
            int page = i < 9 ? i % 8 : 7;
            long end = System.currentTimeMillis() + 2000;
            while (((Number) world("page")).intValue() != page && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(page, world("page"));
        }
        run.keys(5, FIRE);
    }

    @Test(timeout = 20000)
    public void d_resetYesEmptiesTheTableNoGoesBack() throws Exception {
        int[][][] records = (int[][][]) HostRun.field(world("saveData"), "records");
        records[2][1][0] = 1234;
        run.keys(7, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, SOFT_R);
        assertEquals(1234, records[2][1][0]);
        run.keys(7, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, SOFT_L);
        assertEquals(-1, records[2][1][0]);
    }

    @Test(timeout = 20000)
    public void d_helpAndAboutOpenAndGoBackWithTheVersionShown() throws Exception {
        // HELP (command 7) is item 4, ABOUT (command 9) item 5.
        run.keys(13, DOWN, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, FIRE);
        Object about = run.keys(14, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // GameScreen kind 14 writes 1 "." 2 "." 32 into the Layer of object 4.
        assertEquals("1.2.32", run.text(about, 4));
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 20000)
    public void d2_backStepsPopOneScreenAtATime() throws Exception {
        // Main menu -> SINGLE STAGE vehicles (17) -> stages (18); BACK twice returns through 17.
        run.keys(17, DOWN, FIRE);
        run.keys(18, SOFT_L);
        run.keys(17, SOFT_R);
        run.keys(5, SOFT_R);
    }

    @Test(timeout = 30000)
    public void d3_pauseExitNoAndQuitNoReturnToThePause() throws Exception {
        // New rally -> vehicle 17 -> info 19 -> map 20 -> race 0 -> pause 16.
        run.keys(17, FIRE);
        run.keys(19, SOFT_L);
        run.keys(20, SOFT_L);
        run.keys(0, SOFT_L);
        run.keys(16, SOFT_L);
        // EXIT (command 17) opens screen 10, QUIT RACE (command 16) screen 11; NO goes back.
        run.keys(10, DOWN, DOWN, DOWN, DOWN, FIRE);
        run.keys(16, SOFT_R);
        run.keys(11, DOWN, DOWN, DOWN, FIRE);
        run.keys(16, SOFT_R);
        run.keys(11, DOWN, DOWN, DOWN, FIRE);
        run.keys(5, SOFT_L);
    }

    @Test(timeout = 20000)
    public void e_exitNoGoesBackAndYesEndsTheMidlet() throws Exception {
        run.keys(6, SOFT_R);
        run.keys(5, SOFT_R);
        run.keys(6, SOFT_R);
        run.key(SOFT_L);
        Object midlet = run.midlet;
        long end = System.currentTimeMillis() + 3000;
        while (!(Boolean) HostRun.field(midlet, "stopped") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue((Boolean) HostRun.field(midlet, "stopped"));
    }

    @Test(timeout = 5000)
    public void f_aWrappingListWithEveryItemDisabledKeepsNoSelection() {
        ItemList list = new ItemList();
        list.wrapping = true;
        list.count = 3;
        list.items = new Element[] {new LoadableNode(), new LoadableNode(), new LoadableNode()};
        assertTrue(list.move(1));
        assertEquals(-1, list.selected);
    }

    @Test
    public void f_aBlankLabelDrawsNothing() {
        Layer label = new Layer();
        label.text = new ByteString();
        label.font = new Font();
        label.font.glyphMap = new short[] {8, 32, 0};
        label.lineCount = 1;
        label.lineWidths = new short[1];
        label.paint(null);
    }
}
