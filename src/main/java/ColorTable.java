public class ColorTable
{
    public ColorTable(ByteString bytes)
    {
        offsets     = null;
        source      = new ByteString(bytes);
        reader      = new ArchiveReader(source);
        ParseState reader1 = new ParseState();
        reader1.reader = reader;
        GameEngine.readInt(reader1.reader);
        GameEngine.readInt(reader1.reader);
        short scriptCount = GameEngine.readShort(reader1);
        count    = scriptCount;
        offsets   = new int[scriptCount];

        for (int i = 0; i < scriptCount; ++i)
            offsets[i] = GameEngine.readInt(reader1.reader);
    }

    public ByteString source;

    public int[] offsets;

    public short count;

    public ArchiveReader reader;
}
