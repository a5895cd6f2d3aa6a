/*
 * Checks the CRC-guarded records that GameEngine writes and reads through ByteStream, and the
 * defaults GameWorld keeps when a record is bad or gone. Each test first installs a fresh
 * in-memory host, so no record carries over from an earlier test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RecordsTest {
    @Before
    public void host() {
        TestHost.install();
    }

    /**
     * Opens the record for writing (mode 1), writes the single byte placed at buffer[0], then the
     * int, and closes the stream, after which the record can be read back.
     */
    private static void write(int record, byte first, int value) {
        ByteStream out = new ByteStream(GameEngine.recordName(record), (byte) 1);
        out.buffer[0] = first;
        GameEngine.writeBytes(out.buffer, 1, out);
        GameEngine.writeInt(value, out);
        GameEngine.closeStream(out);
    }

    @Test
    public void recordWrittenThroughByteStreamReadsBackWithItsCrc() {
        write(1, (byte) 5, 123456789);
        ByteStream in = new ByteStream(GameEngine.recordName(1), (byte) 0);
        assertTrue(in.valid);
        assertEquals(5, GameEngine.readByte(in));
        assertEquals(123456789, GameEngine.readInt(in));
    }

    @Test
    public void recordWithAWrongCrcOrNoRecordIsNotValid() {
        write(0, (byte) 1, 7);
        byte[] stored = GameEngine.accessRecord(GameEngine.recordName(0), null, -1, false);
        // The first four stored bytes are the CRC of the rest (as RuntimeTest j5 checks), so
        // flipping a bit of byte 5 breaks the match.
        stored[5] ^= 1;
        GameEngine.accessRecord(GameEngine.recordName(0), stored, -1, true);
        assertFalse(new ByteStream(GameEngine.recordName(0), (byte) 0).valid);
        // Record 1 was never written under this test's fresh host.
        assertFalse(new ByteStream(GameEngine.recordName(1), (byte) 0).valid);
    }

    /**
     * Builds a GameWorld on a 240 by 320 RectPainter; System.out is put back in finally even if
     * the constructor throws.
     */
    static GameWorld world() {
        java.io.PrintStream out = System.out;
        // openResource asks System.out's class for the archive (see StartTest).
        System.setOut(new java.io.PrintStream(out) { });
        try {
            GameEngine.dakarState = new SceneState();
            GameEngine.screen = new RectPainter(new int[] {240, 320, 24});
            return new GameWorld();
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void worldKeepsTheDefaultsForACorruptOrAMissingRecord() throws Exception {
        ByteStream out = new ByteStream(GameEngine.recordName(0), (byte) 1);
        out.buffer[0] = 3;
        GameEngine.writeBytes(out.buffer, 1, out);
        // A valid record 0 of a leading 3 and 207 zero bytes: the world reads rally vehicle 3 from
        // it.
        GameEngine.writeBytes(new byte[207], 207, out);
        GameEngine.closeStream(out);
        write(1, (byte) 4, 0);
        byte[] stored = GameEngine.accessRecord(GameEngine.recordName(1), null, -1, false);
        // Record 1 holding 4 is corrupted, so the world keeps language 1 and all three options on.
        stored[5] ^= 1;
        GameEngine.accessRecord(GameEngine.recordName(1), stored, -1, true);
        GameWorld w = world();
        assertEquals(3, w.saveData.rallyVehicle);
        assertEquals(1, w.language);
        assertTrue(w.stageInfoEnabled && w.soundEnabled && w.vibrationEnabled);
        write(1, (byte) 4, 0);
        // With the whole store deleted there is no record at all, and the same defaults hold.
        javax.microedition.rms.RecordStore.deleteRecordStore("r");
        w = world();
        assertEquals(1, w.language);
        assertTrue(w.stageInfoEnabled && w.soundEnabled && w.vibrationEnabled);
    }
}
