import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet run headless in MicroEmulator, driven from its keys. MicroEmulator loads the game's
 * classes with its own class loader, so their state is read by reflection.
 */
public class HostRun {
    public final MIDlet midlet;

    private HostRun(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; extra arguments go to MicroEmulator (e.g. "--rms", "file"). */
    public static HostRun start(String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "--quiet";
        System.arraycopy(args, 0, all, 1, args.length);
        all[args.length + 1] = "Dakar";
        Headless.main(all);
        return new HostRun(MIDletBridge.getCurrentMIDlet());
    }

    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key code as the canvas gets it (e.g. -6 left soft key, -1 up, 35 '#'). */
    public void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public void press(int code) {
        display().keyPressed(code);
    }

    public void release(int code) {
        display().keyReleased(code);
    }

    /** A static field of one of the game's classes, as the running MIDlet sees it. */
    public Object global(String className, String name) throws Exception {
        Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader());
        Field f = c.getField(name);
        return f.get(null);
    }

    /** The game's frame (GameWorld). */
    public Object world() throws Exception {
        return global("GameEngine", "currentWorld");
    }

    /** The screen on top once it is bound to its page, else null. */
    public Object screen() throws Exception {
        Object world = world();
        Object screen = world == null ? null : field(world, "topPopup");
        return screen != null && field(screen, "content") != null ? screen : null;
    }

    /** Waits until a bound screen of the given kind is on top and returns it. */
    public Object waitFor(int kind, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object screen = screen();
            if (screen != null && ((Number) field(screen, "kind")).intValue() == kind) {
                return screen;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen " + kind + " within " + millis + " ms");
    }

    /** Skips each newly bound screen with the left soft key until one of the kind is on top. */
    public Object skipTo(int kind) throws Exception {
        Object shown = null;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object screen = screen();
            if (screen != null && screen != shown) {
                shown = screen;
                if (((Number) field(screen, "kind")).intValue() == kind) {
                    return screen;
                }
                key(-6);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + kind + " within 15000 ms");
    }

    /** Presses the keys, then waits for a bound screen of the kind. */
    public Object keys(int kind, int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            Thread.sleep(60);
        }
        return waitFor(kind, 5000);
    }

    /** The text of the screen's Layer at object ref of its page. */
    public String text(Object screen, int ref) throws Exception {
        Object layout = field(screen, "layout");
        Class<?> engine = Class.forName("GameEngine", true, midlet.getClass().getClassLoader());
        Object layer = engine.getMethod("getObject", int.class, layout.getClass()).invoke(null, ref, layout);
        return chars(field(layer, "text"));
    }

    /** A ByteString's characters up to its terminator. */
    public static String chars(Object byteString) throws Exception {
        byte[] bytes = (byte[]) field(byteString, "bytes");
        return new String(bytes, 0, GameEngine.length(bytes), "ISO-8859-1");
    }

    public static Object field(Object o, String name) throws Exception {
        return declared(o, name).get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        declared(o, name).set(o, value);
    }

    private static Field declared(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
