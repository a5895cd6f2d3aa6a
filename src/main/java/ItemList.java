/**
 * A cursor of -1 means nothing is selected. In that case resolve returns the list itself rather
 * than an entry.
 */
public class ItemList extends Panel {
    public int selected;
    public boolean skipDisabled;
    public boolean wrapping;

    public ItemList() {
        this.focusable = false;
        this.selected = -1;
        this.skipDisabled = true;
    }

    public Element getSelf() {
        if (this.selected == -1) {
            return this;
        }
        return GameEngine.getElement(this.selected, this).getSelf();
    }

    public void onEnter() { }

    // A press or repeat of the list's own direction keys (UP 15 / DOWN 16, or LEFT 13 / RIGHT 14
    // when horizontal) moves the selection; any other event goes on up the tree.
    public boolean handleCommand(Element element, int type, int key) {
        if ((type == -121 || type == -120) && key == (this.vertical ? 15 : 13)) {
            return move(-1);
        }
        if ((type == -121 || type == -120) && key == (this.vertical ? 16 : 14)) {
            return move(1);
        }
        return super.handleCommand(element, type, key);
    }

    /**
     * Steps by delta. When wrapping is set, the cursor wraps around the ends and stops once it is
     * back at the start. Otherwise it stays at the last index before the edge. When skipDisabled is set,
     * disabled items are skipped. Example: size 4, cursor 3, delta 1 with wrapping moves to 0.
     * Always returns true.
     */
    public boolean move(int delta) {
        boolean result = false;

        int start = this.selected;
        int cur = this.selected;
        int sz = this.count;
        boolean wrapOnEnd = this.wrapping;
        boolean skipHidden = this.skipDisabled;
        int prev;
        int tries = sz;

        while (true) {
            cur += delta;
            prev = cur;

            if (cur < 0) {
                cur = sz - 1;
            }

            if (cur >= sz) {
                cur = 0;
            }

            if (wrapOnEnd) {
                // With no selection (-1) the index never comes back to start, so once every item
                // has been tried it goes back to start.
                if (cur == start || tries-- == 0) {
                    cur = start;
                    break;
                }
            } else if (cur != prev) {
                cur = prev - delta;
                break;
            }

            if (skipHidden) {
                LoadableNode child = (LoadableNode) this.items[cur];
                if (child.enabled) {
                    break;
                }
            } else {
                break;
            }
        }

        GameEngine.selectIndex(cur, true, this);
        result = true;
        return result;
    }

    public boolean find(int tag, byte key) {
        boolean found = false;
        int i = 0;

        while (i < this.count) {
            LoadableNode child = (LoadableNode) this.items[i];
            // Disabled items only match when skipDisabled is off. Tag -122 releases the matched item and
            // any other tag presses it.
            if (child.enabled || !this.skipDisabled) {
                if (key == child.command) {
                    GameEngine.selectIndex(i, true, this);
                    boolean enabled = (tag != -122);
                    GameEngine.setPressed(enabled, child);
                    found = true;
                    break;
                }
            }
            i++;
        }

        return found;
    }

    public void load(ParseState state) {
        // After the base data come one int for the initial selection and two flag bytes, in that
        // order. A negative selection leaves the cursor at -1.
        super.load(state);

        int initialSelection = GameEngine.readInt(state.reader);

        boolean flag;
        flag = GameEngine.readByte(state.reader) != 0;
        this.skipDisabled = flag;
        flag = GameEngine.readByte(state.reader) != 0;
        this.wrapping = flag;

        if (initialSelection >= 0) {
            GameEngine.selectIndex(initialSelection, false, this);
        }
    }
}
