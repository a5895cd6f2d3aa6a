/**
 * One saved record held in memory. The first 4 bytes hold a CRC-32 of the bytes after them. Mode 0
 * reads the record and sets valid when the checksum matches; mode 1 starts an empty record that
 * GameEngine.closeStream checksums and stores.
 */
public class ByteStream {
    public ByteString name;
    public byte writeMode;
    public byte[] buffer;
    public byte[] scratch;
    public int position;
    public int size;
    public int limit;
    public boolean valid;

    public ByteStream(ByteString name, byte writeMode) {
        this.name = name;
        this.writeMode = writeMode;
        this.scratch = new byte[4];
        if (writeMode == 0) {
            this.buffer = GameEngine.accessRecord(name, null, -1, false);
            if (this.buffer != null && this.buffer.length >= 4) {
                this.size = this.limit = this.buffer.length;
                // Reading the stored checksum leaves position at 4, the first data byte.
                int crc = GameEngine.readInt(this);
                this.valid = crc == (int) GameEngine.crc32(this.buffer, 4, this.size - 4);
            }
        } else {
            // Room for the largest record, record 0: checksum, two bytes, a short, three ints and
            // the 48 ints of the save grid (4 + 1 + 1 + 2 + 12 + 192 bytes).
            this.buffer = new byte[212];
            this.position = this.size = this.limit = 4;
        }
    }
}
