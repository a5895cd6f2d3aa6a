public class ParseState
{
    public short tag;

    public int depth;

    public ParseState[] children;

    public int size;

    public int offset;

    public int index;

    public Object[] extra;

    public ColorTable table;

    public Object[] values;

    public ArchiveReader reader;

    public int mode;

    public boolean done;

    public int length;

    public boolean ready;
}
