/*
 * A minimal MicroEmulator so that MIDP record stores and images work without running a MIDlet.
 * install() starts the headless device only if none exists yet, then registers a new host with its
 * own empty in-memory record stores.
 */
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The part of the MIDP host that plain unit tests need: record stores held in memory, and the
 * headless device that images are made on.
 */
public class TestHost implements MicroEmulator {
    /**
     * One per host; since install() makes a new host on each call, records written before an
     * install are gone after it.
     */
    private final MemoryRecordStoreManager records = new MemoryRecordStoreManager();

    public static void install() {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] {"--quiet"});
        }
        TestHost host = new TestHost();
        host.records.init(host);
        MIDletBridge.setMicroEmulator(host);
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return null;
    }

    /**
     * Resources come from the test class path, through this class.
     */
    public InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    /**
     * In MIDP, 1 means the permission is allowed; every permission gets it.
     */
    public int checkPermission(String permission) {
        return 1;
    }

    public boolean platformRequest(String url) {
        return false;
    }
}
