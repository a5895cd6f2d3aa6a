/**
 * Element showing frame index of its frame table (see GameEngine.selectFrame).
 */
public class Effect extends Element {
    public FrameTable model;
    public int index;

    public void paint(SpriteRenderer renderer) {
        if (this.model != null) {
            GameEngine.drawFrame(this.index, renderer, this.left, this.top, this.model);
        }
    }

    // Order: base element, frame table record, compact frame index.
    public void load(ParseState state) {
        GameEngine.readNode(state, this);
        this.model = (FrameTable) GameEngine.readObject((short) 3, true, false, state);
        GameEngine.selectFrame(GameEngine.readShort(state), this);
    }
}
