/**
 * Element holding a singly linked list of children (firstChild .. lastChild through next). The
 * children are placed relative to this container's position minus its scroll offset.
 */
public class Container extends Element {
    public Element firstChild;
    public Element lastChild;
    public short scrollX;
    public short scrollY;

    /**
     * Paints the visible children over this container's box: the renderer's origin moves to the
     * scrolled container position and its clip is narrowed to the box; both are restored after.
     */
    public void paint(SpriteRenderer renderer) {
        short originX = renderer.originX;
        short originY = renderer.originY;
        short clipX = renderer.clipX;
        short clipY = renderer.clipY;
        short clipWidth = renderer.clipWidth;
        short clipHeight = renderer.clipHeight;
        int boxX = originX + left;
        int boxY = originY + top;
        int right = boxX + width;
        int bottom = boxY + height;
        if (clipX > boxX) {
            boxX = clipX;
        }
        if (clipY > boxY) {
            boxY = clipY;
        }
        if (clipX + clipWidth < right) {
            right = clipX + clipWidth;
        }
        if (clipY + clipHeight < bottom) {
            bottom = clipY + clipHeight;
        }
        // Nothing of the container shows when the box and the clip do not overlap.
        if (right > boxX && bottom > boxY) {
            renderer.clipX = (short) boxX;
            renderer.clipY = (short) boxY;
            renderer.clipWidth = (short) (right - boxX);
            renderer.clipHeight = (short) (bottom - boxY);
            renderer.originX = (short) (originX + left - scrollX);
            renderer.originY = (short) (originY + top - scrollY);
            GameEngine.paintChildren(renderer, this);
            renderer.originX = originX;
            renderer.originY = originY;
            renderer.clipX = clipX;
            renderer.clipY = clipY;
            renderer.clipWidth = clipWidth;
            renderer.clipHeight = clipHeight;
        }
    }

    /**
     * Order: base element, compact child count, then one element record per child; each child is
     * appended in that order.
     */
    public void load(ParseState state) {
        GameEngine.readNode(state, this);
        short count = GameEngine.readShort(state);
        for (int i = 0; i < count; i++) {
            Element child = (Element) GameEngine.readObject((short) -57, true, false, state);
            if (child != null) {
                GameEngine.setParent(this, child);
            }
        }
    }
}
