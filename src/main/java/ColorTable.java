public class ColorTable
{
    public ColorTable(ByteString bytes)
    {
        offsets     = null;
        source      = new ByteString(bytes);
        reader      = new ArchiveReader(source);
        ParseState state = new ParseState();
        state.reader = reader;
        GameEngine.readInt(state.reader);
        GameEngine.readInt(state.reader);
        short scriptCount = GameEngine.readShort(state);
        count    = scriptCount;
        offsets   = new int[scriptCount];

        for (int i = 0; i < scriptCount; ++i)
            offsets[i] = GameEngine.readInt(state.reader);
    }

    public ByteString source;

    public int[] offsets;

    public short count;

    public ArchiveReader reader;
}
