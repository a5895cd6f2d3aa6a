/**
 * Row or column of items shown through the bounds viewport, with optional next/previous arrow
 * items that are shown only when the items overflow the viewport.
 */
public class Panel extends Container {
    public Element[] items;
    public int count;
    public Container viewport;
    public boolean vertical;
    public boolean centered;
    public LoadableNode nextItem;
    public LoadableNode prevItem;
    public boolean focusable = true;

    // Called after layoutRow has scrolled the viewport; the panel is repainted.
    public void refresh() {
        GameEngine.invalidate(this);
    }

    /**
     * Order: container data; the viewport (a Container record); compact item count and one
     * element record per item; next and previous arrow records; byte vertical; byte centered.
     */
    public void load(ParseState state) {
        super.load(state);
        this.viewport = (Container) GameEngine.readObject((short) 11, true, false, state);
        int n = GameEngine.readShort(state);
        this.items = new Element[n];
        for (int i = 0; i < n; i++) {
            this.items[i] = (Element) GameEngine.readObject((short) -57, true, false, state);
        }
        this.count = n;
        this.nextItem = (LoadableNode) GameEngine.readObject((short) 12, true, false, state);
        this.prevItem = (LoadableNode) GameEngine.readObject((short) 12, true, false, state);
        this.vertical = GameEngine.readByte(state.reader) != 0;
        this.centered = GameEngine.readByte(state.reader) != 0;
        GameEngine.layoutRow(this);
    }
}
