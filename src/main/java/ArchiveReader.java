/*
 * Opens a resource through GameEngine.openResource. When a stream is obtained, it reads an 8-byte
 * header of two ints that sets chunkLength, chunkSize and fileSize, then seeks back to offset 0.
 * When no stream is opened, the header is not read.
 */
import java.io.InputStream;

public class ArchiveReader {
    public InputStream inputStream;
    public ByteString basePath = new ByteString();
    public int ioError;
    public int chunkIndex;
    public int chunkSize;
    public int fileSize;
    public int chunkLength;
    public int chunkPosition;
    public byte[] readBuffer = new byte[4];

    public ArchiveReader(ByteString path) {
        int i;
        ByteString target = this.basePath;
        // build "." + "/" + path
        ByteString slashPath = new ByteString(new byte[]{(byte) 47, (byte) 0});
        slashPath = GameEngine.concat(path.bytes, slashPath);
        byte[] dot = new byte[2];
        dot[0] = (byte) 46;
        dot[1] = (byte) 0;
        GameEngine.copy(GameEngine.concat(new ByteString(dot).bytes, slashPath), target);
        GameEngine.openResource(0, this);
        if (this.inputStream != null) {
            i = 1;
        } else {
            i = 0;
        }
        if (i != 0) {
            // chunkLength is raised to 4096 before the two header ints are read, then both fields
            // are replaced by the header values.
            this.fileSize = 4096;
            this.chunkLength = this.fileSize;
            i = GameEngine.readInt(this);
            int next = GameEngine.readInt(this);
            // Counts the two 4-byte header ints already consumed.
            this.chunkPosition += 8;
            // chunkSize is the first int unless it is 0 or larger than the second. Header 100, 300
            // gives 100; header 0, 300 or 500, 300 gives 300.
            if (i == 0 || next < i) {
                i = next;
            }
            this.chunkLength = i;
            this.fileSize = next;
            this.chunkSize = i;
            GameEngine.seekTo(0, this);
        }
    }
}
