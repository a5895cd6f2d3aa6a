/**
 * Mutable state shared while a page is read: its reader, object and slot arrays with their
 * counters, its dependencies, and readiness and queue flags.
 */
public class ParseState
{
    public short pageIndex;

    public int objectCount;

    public ParseState[] dependencies;

    public int dependencyCount;

    public int slotCount;

    public int nextSlot;

    public Object[] slots;

    public ColorTable pack;

    public Object[] objects;

    public ArchiveReader reader;

    public int mode;

    public boolean queued;

    public int nextObject;

    public boolean ready;
}
