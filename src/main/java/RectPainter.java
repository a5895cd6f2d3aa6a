import javax.microedition.lcdui.Graphics;

/**
 * Renders element rectangles with the platform Graphics, either filled or as four one-pixel edges.
 * It shifts each rectangle by the renderer origin and draws through GameEngine.fillClipped.
 */
public class RectPainter extends SpriteRenderer
{
    public RectPainter(int[] config)
    {
        super(config);
    }

    public void drawSprite(short x, short y, short w, short h, boolean filled, int r, int g, int b)
    {
        graphics.setColor(r, g, b);
        short px = (short)(x + originX);
        short py = (short)(y + originY);

        // An outline edge is drawn only when it lies inside the clip bounds: with clipY 0 and py
        // -5, the top edge is skipped while the other three may still be drawn.
        if (!filled)
        {
            // Outlined rectangle: clip each edge individually
            if (clipY <= py)
                GameEngine.fillClipped(px, py, w, (short)1, this);

            if (clipX <= px)
                GameEngine.fillClipped(px, py, (short)1, h, this);

            if (clipY + clipHeight >= py + h)
                GameEngine.fillClipped(px, (short)(py + h - 1), w, (short)1, this);

            if (clipX + clipWidth >= px + w)
                GameEngine.fillClipped((short)(px + w - 1), py, (short)1, h, this);
        }
        else
        {
            GameEngine.fillClipped(px, py, w, h, this);
        }
    }

    public Graphics graphics;
}
