import javax.microedition.lcdui.Graphics;

public class RectPainter extends SpriteRenderer
{
    public RectPainter(int[] clipRect)
    {
        super(clipRect);
    }

    public void drawSprite(short x, short y, short w, short h, boolean filled, int r, int g, int b)
    {
        graphics.setColor(r, g, b);
        short px = (short)(x + dstX);
        short py = (short)(y + stepX);

        if (!filled)
        {
            // Outlined rectangle: clip each edge individually
            if (srcX <= py)
                GameEngine.drawClipped(px, py, w, (short)1, this);

            if (tileCount <= px)
                GameEngine.drawClipped(px, py, (short)1, h, this);

            if (srcX + dstY >= py + h)
                GameEngine.drawClipped(px, (short)(py + h - 1), w, (short)1, this);

            if (tileCount + srcY >= px + w)
                GameEngine.drawClipped((short)(px + w - 1), py, (short)1, h, this);
        }
        else
        {
            GameEngine.drawClipped(px, py, w, h, this);
        }
    }

    public Graphics graphics;
}
