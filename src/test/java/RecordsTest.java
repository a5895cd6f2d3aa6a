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

    private static void write(int record, byte first, int value) {
        ByteStream out = new ByteStream(GameEngine.createBlock(record), (byte) 1);
        out.buffer[0] = first;
        GameEngine.writeBytes(out.buffer, 1, out);
        GameEngine.writeInt(value, out);
        GameEngine.closeStream(out);
    }

    @Test
    public void recordWrittenThroughByteStreamReadsBackWithItsCrc() {
        write(1, (byte) 5, 123456789);
        ByteStream in = new ByteStream(GameEngine.createBlock(1), (byte) 0);
        assertTrue(in.valid);
        assertEquals(5, GameEngine.readByte(in));
        assertEquals(123456789, GameEngine.readInt(in));
    }

    @Test
    public void recordWithAWrongCrcOrNoRecordIsNotValid() {
        write(0, (byte) 1, 7);
        byte[] stored = GameEngine.accessRecord(GameEngine.createBlock(0), null, -1, false);
        stored[5] ^= 1;
        GameEngine.accessRecord(GameEngine.createBlock(0), stored, -1, true);
        assertFalse(new ByteStream(GameEngine.createBlock(0), (byte) 0).valid);
        assertFalse(new ByteStream(GameEngine.createBlock(1), (byte) 0).valid);
    }
}
