/**
 * Parses a page table header from a copy of the given bytes. It skips two ints, reads a short
 * count into pageCount, then reads that many ints into pageOffsets, leaving the reader on source
 * just past them.
 */
public class ColorTable
{
    public ColorTable(ByteString bytes)
    {
        pageOffsets     = null;
        source      = new ByteString(bytes);
        reader      = new ArchiveReader(source);
        ParseState state = new ParseState();
        state.reader = reader;
        GameEngine.readInt(state.reader);
        GameEngine.readInt(state.reader);
        short scriptCount = GameEngine.readShort(state);
        pageCount    = scriptCount;
        pageOffsets   = new int[scriptCount];

        for (int i = 0; i < scriptCount; ++i)
            pageOffsets[i] = GameEngine.readInt(state.reader);
    }

    public ByteString source;

    public int[] pageOffsets;

    public short pageCount;

    public ArchiveReader reader;
}
