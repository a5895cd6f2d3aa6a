/*
 * Two kinds of check share this class. The a tests install TestHost and call GameEngine directly
 * on a bare Dakar. The j tests reach the running MIDlet only by reflection: host() starts it once
 * on first use, and call() runs a static GameEngine method from the MIDlet's own class loader.
 * Name-ascending order puts j5, which destroys the MIDlet and clears run, after every other j
 * test. The sound, vibration and code checks depend on fields left by earlier tests, so each test
 * restores the options it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound, vibration, host pause and resume, the pause screen's codes and host destroy. The branch
 * tests (a*) run on the program's classes without a host; the host cases (j*) then share one MIDlet run
 * in MicroEmulator, brought to the pause screen (16), and destroy it last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuntimeTest {
    /**
     * Null until the first host() call, and set back to null by j5 once it has destroyed the
     * MIDlet.
     */
    private static HostRun run;

    /**
     * Each queue entry packs the event type into the high 32 bits and the key into the low 32:
     * type 1 with key 49 (0x31) gives 0x0000000100000031, and key -7 with type 0 gives
     * 0x00000000FFFFFFF9 as two's complement. After seven events of type 0 the size reads 5. One
     * type-1 event still raises it to 6, but the next does not. While paused, nothing is queued.
     */
    @Test
    public void a1EventQueuePacksTypeOverKeyAndKeepsRoomForReleases() {
        TestHost.install();
        Dakar game = new Dakar();
        game.starting = false;
        GameEngine.queueEvent(49, 1, game);
        GameEngine.queueEvent(-7, 0, game);
        assertEquals(0x0000000100000031L, game.eventQueue[0]);
        assertEquals(0x00000000FFFFFFF9L, game.eventQueue[1]);
        for (int i = 0; i < 5; i++) {
            GameEngine.queueEvent(50, 0, game);
        }
        assertEquals(5, game.queueSize);
        GameEngine.queueEvent(50, 1, game);
        GameEngine.queueEvent(50, 1, game);
        assertEquals(6, game.queueSize);
        game.paused = true;
        game.queueSize = 0;
        GameEngine.queueEvent(50, 0, game);
        assertEquals(0, game.queueSize);
    }

    /**
     * The game thread takes the lock twice, so its count in lockCounts[1] reaches 2. It then holds
     * on for 150 ms before undoing both holds by hand. The main thread's acquireLock must block
     * until then, and afterwards lockCounts[0] holds the main thread's own hold.
     */
    @Test(timeout = 5000)
    public void a2LockMakesTheOtherThreadWaitUntilItsHoldIsUndone() throws Exception {
        TestHost.install();
        GameEngine.game = new Dakar();
        GameEngine.lockCounts = new int[2];
        final Object held = new Object();
        GameEngine.game.thread = new Thread() {
            public void run() {
                GameEngine.acquireLock();
                GameEngine.acquireLock();
                synchronized (held) {
                    held.notify();
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
                GameEngine.lockCounts[1]--;
                GameEngine.lockCounts[1]--;
            }
        };
        // Holding the monitor before start() means the worker cannot call notify before the main
        // thread is waiting.
        synchronized (held) {
            GameEngine.game.thread.start();
            held.wait();
        }
        assertEquals(2, GameEngine.lockCounts[1]);
        long start = System.currentTimeMillis();
        GameEngine.acquireLock();
        // The 100 ms bound sits below the worker's 150 ms sleep, which leaves room for timing
        // jitter.
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertEquals(0, GameEngine.lockCounts[1]);
        assertEquals(1, GameEngine.lockCounts[0]);
    }

    private static Object world() throws Exception {
        return run.world();
    }

    private static Object get(Object o, String name) throws Exception {
        return HostRun.field(o, name);
    }

    private static Object player() throws Exception {
        return get(world(), "player");
    }

    private static Object channel() throws Exception {
        return get(player(), "channel");
    }

    private static Object sound(int n) throws Exception {
        return Array.get(get(player(), "sounds"), n);
    }

    private static Object audio() throws Exception {
        return get(run.global("GameEngine", "dakarState"), "audioManager");
    }

    /**
     * Returns 0 when the sound has no player, otherwise the MIDP Player state constant.
     */
    private static int state(Object mask) throws Exception {
        Player p = (Player) get(mask, "player");
        return p == null ? 0 : p.getState();
    }

    /**
     * True when this very sound object sits in one of the audio manager's four slots.
     */
    private static boolean pooled(Object mask) throws Exception {
        for (int i = 0; i < 4; i++) {
            if (Array.get(get(audio(), "slotSounds"), i) == mask) {
                return true;
            }
        }
        return false;
    }

    /** Calls a static GameEngine method of the running MIDlet, holding the game's lock. */
    private static Object call(String name, Object... args) throws Exception {
        // Loading through the MIDlet's class loader reaches the emulator's copy of GameEngine,
        // whose static state the game uses. A method fits on name and argument count; a primitive
        // parameter accepts any argument, a reference parameter only an instance of its type, so a
        // null argument never fits. The first fitting method is invoked.
        Class<?> engine = run.midlet.getClass().getClassLoader().loadClass("GameEngine");
        for (Method m : engine.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            boolean fits = m.getName().equals(name) && types.length == args.length;
            for (int i = 0; fits && i < types.length; i++) {
                fits = types[i].isPrimitive() || types[i].isInstance(args[i]);
            }
            if (fits) {
                synchronized (run.global("GameEngine", "lockObject")) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Starts the MIDlet only once, moves from the main menu to the pause screen (16) and polls
     * until sound 9 is loaded. The loop has no bound of its own, only the calling test's timeout.
     * The result is the screen then shown.
     */
    private static Object host() throws Exception {
        if (run == null) {
            run = HostRun.start();
            run.skipTo(5);
            // Leaving the main menu loads the sound bank (page 55).
            call("advanceTo", 16, world());
            run.waitFor(16, 3000);
            while (sound(9) == null) {
                Thread.sleep(20);
            }
        }
        return run.screen();
    }

    /**
     * run is null here when j5 has already stopped the MIDlet or no j test ran.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * An unforced play of sound 3 puts bank sound 3 on the channel, started and pooled. With sound
     * off, an unforced play of 4 leaves the channel on 3, while a forced play of 8 still starts.
     */
    @Test(timeout = 30000)
    public void j1SoundsPlayFromTheBankUnlessSwitchedOffOrForced() throws Exception {
        host();
        HostRun.set(world(), "soundEnabled", true);
        call("playSound", 3, false, player());
        Object three = get(channel(), "sound");
        assertSame(sound(3), three);
        assertEquals(Player.STARTED, state(three));
        assertEquals("audio/midi", ((Player) get(three, "player")).getContentType());
        assertTrue(pooled(three));
        // End of media: the listener takes the player out of the pool and deallocates it.
        ((Player) get(three, "player")).stop();
        ((PlayerListener) audio()).playerUpdate((Player) get(three, "player"), PlayerListener.END_OF_MEDIA, null);
        // Deallocating returns the player to REALIZED, and the player is no longer pooled.
        assertEquals(Player.REALIZED, state(three));
        assertFalse(pooled(three));
        // Sound switched off (option command 20): the channel is stopped and nothing new plays.
        call("playSound", 3, false, player());
        HostRun.set(world(), "soundEnabled", false);
        call("stopChannel", channel());
        assertEquals(Player.REALIZED, state(three));
        call("playSound", 4, false, player());
        assertSame(three, get(channel(), "sound"));
        call("playSound", 8, true, player());
        assertSame(sound(8), get(channel(), "sound"));
        assertEquals(Player.STARTED, state(sound(8)));
        // Later tests expect sound on.
        HostRun.set(world(), "soundEnabled", true);
    }

    /**
     * With the channel paused, each sound is only prefetched, so sounds 0 to 3 fill the four
     * slots. Sound 4 then takes slot 0, whose former sound loses its player, while sounds 1 to 3
     * keep their slots.
     */
    @Test(timeout = 30000)
    public void j1bIdlePlayersKeepTheirSlotsAndTheOldestIsEvicted() throws Exception {
        host();
        HostRun.set(channel(), "paused", true);
        for (int n = 0; n < 4; n++) {
            call("playSound", n, false, player());
            assertEquals(Player.PREFETCHED, state(sound(n)));
        }
        Object oldest = Array.get(get(audio(), "slotSounds"), 0);
        call("playSound", 4, false, player());
        assertSame(sound(4), Array.get(get(audio(), "slotSounds"), 0));
        assertNull(get(oldest, "player"));
        for (int n = 1; n < 4; n++) {
            assertTrue(pooled(sound(n)));
        }
        // Unpaused so later tests hear their sounds play.
        HostRun.set(channel(), "paused", false);
    }

    /**
     * The deadline is set to now plus 250 ms whenever vibration is on, even with sound off; with
     * vibration off it stays 0 even with sound on.
     */
    @Test(timeout = 30000)
    public void j2VibrationFollowsItsOption() throws Exception {
        host();
        Object shared = call("getSharedState");
        HostRun.set(world(), "soundEnabled", false);
        HostRun.set(world(), "vibrationEnabled", true);
        call("vibrateIfEnabled", 250, player());
        int until = (Integer) get(shared, "vibrateUntil");
        // The field is an int, so the clock is truncated the same way here; the 100 ms tolerance
        // covers the time the call takes.
        assertTrue(Math.abs(until - ((int) System.currentTimeMillis() + 250)) < 100);
        HostRun.set(world(), "vibrationEnabled", false);
        HostRun.set(world(), "soundEnabled", true);
        HostRun.set(shared, "vibrateUntil", 0);
        call("vibrateIfEnabled", 250, player());
        assertEquals(0, get(shared, "vibrateUntil"));
    }

    /**
     * Pausing freezes the canvas clock over 200 ms, mutes audio and drops the playing sound 9 to
     * REALIZED. Resuming clears both flags and moves startTime on by at least the time spent
     * paused. It also restarts sound 9, lets the clock run again and keeps the same screen.
     */
    @Test(timeout = 30000)
    public void j3HostPauseFreezesTheClockAndResumeGoesOn() throws Exception {
        Object screen = host();
        HostRun.set(world(), "soundEnabled", true);
        call("playSound", 9, false, player());
        Object midlet = run.midlet;
        Object canvas = run.global("GameEngine", "displayCanvas");
        long start = (Long) get(midlet, "startTime");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Thread.sleep(100);
        long frozen = (Long) get(canvas, "lastTime");
        Thread.sleep(200);
        assertEquals(frozen, get(canvas, "lastTime"));
        assertEquals(true, get(audio(), "muted"));
        assertEquals(Player.REALIZED, state(sound(9)));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Thread.sleep(100);
        assertEquals(false, get(midlet, "paused"));
        assertEquals(false, get(midlet, "stopped"));
        // About 300 ms passed between pause and resume; 200 is the bound checked.
        assertTrue((Long) get(midlet, "startTime") - start >= 200);
        assertEquals(false, get(audio(), "muted"));
        assertEquals(Player.STARTED, state(sound(9)));
        assertTrue((Long) get(canvas, "lastTime") > frozen);
        assertSame(screen, run.screen());
    }

    /**
     * Holding '0' is polled until code mode opens, which plays sound 7. After release, the
     * six-digit code flips conditionLocked and leaves code mode.
     */
    @Test(timeout = 30000)
    public void j4HeldZeroOpensCodeEntryAndACodeTakesEffect() throws Exception {
        Object screen = host();
        Object save = get(world(), "saveData");
        boolean conditionLocked = (Boolean) get(save, "conditionLocked");
        run.press('0');
        while (!(Boolean) get(screen, "codeMode")) {
            Thread.sleep(20);
        }
        assertSame(sound(7), get(channel(), "sound"));
        run.release('0');
        type("385546");
        assertEquals(!conditionLocked, get(save, "conditionLocked"));
        assertEquals(false, get(screen, "codeMode"));
    }

    /**
     * Waits 30 ms after each key and 100 ms at the end so the game thread has handled every key
     * before the test reads fields.
     */
    private static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            run.key(c);
            Thread.sleep(30);
        }
        Thread.sleep(100);
    }

    /**
     * Opens code mode by setting the flag, skipping the held '0'.
     */
    private static void code(Object screen, String keys) throws Exception {
        HostRun.set(screen, "codeMode", true);
        type(keys);
    }

    /**
     * Each six-digit code is checked by its effect: one flips waterLocked, 765005 fixes the finish
     * level at 5, and 765000 clears the fix. An unknown code plays sound 8. A '#' after two digits
     * leaves code mode with the digit count reset to 0.
     */
    @Test(timeout = 30000)
    public void j4bCodesTheirEffectsAndTheRefusal() throws Exception {
        Object screen = host();
        Object save = get(world(), "saveData");
        call("loadTables", get(save, "tables"));
        boolean waterLocked = (Boolean) get(save, "waterLocked");
        code(screen, "938265");
        assertEquals(!waterLocked, get(save, "waterLocked"));
        code(screen, "765005");
        assertEquals(true, get(save, "finishFixed"));
        assertEquals(5, ((Number) get(save, "finishLevel")).intValue());
        code(screen, "765000");
        assertEquals(false, get(save, "finishFixed"));
        code(screen, "123456");
        assertSame(sound(8), get(channel(), "sound"));
        code(screen, "12#");
        assertEquals(false, get(screen, "codeMode"));
        assertEquals(0, get(screen, "digitCount"));
    }

    /**
     * Stopping the run destroys the MIDlet. That writes record 1 of store "r", whose first four
     * bytes hold the CRC of the rest. The store is then deleted, so its absence after a second
     * destroyApp shows that call wrote nothing. The worker thread must end within a second.
     */
    @Test(timeout = 30000)
    public void j5HostDestroyWritesRecordZeroOnceAndEnds() throws Exception {
        host();
        Thread worker = (Thread) get(run.midlet, "thread");
        run.stop();
        RecordStore store = RecordStore.openRecordStore("r", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Reads the CRC big-endian; the & 255 masks keep a negative byte such as -1 as 255 instead
        // of sign-extending it.
        int crc = (record[0] & 255) << 24 | (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255;
        assertEquals(crc, (int) GameEngine.crc32(record, 4, record.length - 4));
        RecordStore.deleteRecordStore("r");
        // A second destroy (the host's context is gone by now) writes nothing.
        run.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(run.midlet, true);
        // Cleared so stop() does not stop the run a second time.
        run = null;
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("r"));
        worker.join(1000);
        assertFalse(worker.isAlive());
    }
}
