/**
 * A rectangle with an RGB color and a fill flag that paints through the renderer. Animation event
 * type 8 drives its color, and every other event type goes to Element.
 */
public class ColoredElement extends Element
{
    @Override
    public void paint(SpriteRenderer renderer)
    {
        renderer.drawSprite(left, top, width, height, filled, red, green, blue);
    }

    @Override
    public void handleEvent(int eventType, boolean forward, Animation context)
    {
        if (eventType != 8)
        {
            super.handleEvent(eventType, forward, context);
            return;
        }

        if (forward)
        {
            int[] buf = context.values;
            short[] rgb = new short[3];
            if (context.offsetMode != 0)
            {
                // Colors travel as component << 8, so shifting left 8 and then right 16 keeps bits
                // 8 to 23: a stored 65280 yields 255. When offsetMode is set, slots 4 to 6 are
                // added first.
                rgb[0] = (short)(((buf[0] + buf[4]) << 8) >> 16);
                rgb[1] = (short)(((buf[1] + buf[5]) << 8) >> 16);
                rgb[2] = (short)(((buf[2] + buf[6]) << 8) >> 16);
            }
            else
            {
                rgb[0] = (short)((buf[0] << 8) >> 16);
                rgb[1] = (short)((buf[1] << 8) >> 16);
                rgb[2] = (short)((buf[2] << 8) >> 16);
            }
            GameEngine.applyColor(rgb, this);
        }
        else
        {
            short[] rgb = new short[3];
            rgb[0] = red;
            rgb[1] = green;
            rgb[2] = blue;
            int[] buf = context.values;
            // The backward pass saves the current color in that same scale into slots 4 to 6,
            // which are the offsets the forward pass adds.
            buf[4] = rgb[0] << 8;
            buf[5] = rgb[1] << 8;
            buf[6] = rgb[2] << 8;
        }
    }

    public boolean filled;
    public short blue, green, red;
}
