/**
 * Zero-terminated byte text (object kind 15).
 */
public class ByteString {
    public byte[] bytes;

    // Empty text: only the terminator.
    public ByteString() {
        this.bytes = new byte[1];
    }

    public ByteString(byte[] source) {
        GameEngine.assign(source, 0, GameEngine.length(source), this);
    }

    public ByteString(ByteString source) {
        GameEngine.copy(source, this);
    }

    // Decimal text of the value, with a leading '-' when negative.
    public ByteString(int value) {
        byte[] digits = new byte[16];
        int first = GameEngine.formatInt(digits, value);
        GameEngine.assign(digits, first, 15 - first, this);
    }
}
