/**
 * Base for laid-out UI nodes that hold bounds, visibility, a parent and a next link, with abstract
 * painting. Its animation handler turns event types 1 to 5 into a move, a resize, a centered
 * resize, full bounds or a visibility change, all read from 16.16 values. In the backward pass it
 * stores the current geometry so that later forward passes can add to it.
 */
public abstract class Element extends Component
{
    public Element getSelf() { return this; };

    public boolean handleEvent(Element source, int type, int param) { return false; }
    public boolean handleCommand(Element source, int type, int param) { return false; }

    public void setFocused(boolean focused)
    {
        // If this element is the frame's focused one when it loses focus, focus goes back to the
        // frame itself before the detach notice is sent.
        if (!focused)
        {
            if (GameEngine.dakarState.frame.focused == this)
                GameEngine.setFocus(GameEngine.dakarState.frame, GameEngine.dakarState.frame);
        }
        // Attach (1) or detach (0) notice; a screen (Unit) finishes on its own detach notice.
        GameEngine.dispatchEvent(this, -123, focused ? 1 : 0, this);
    }

    // Draw to renderer using this element's bounds
    public abstract void paint(SpriteRenderer renderer);

    public void layout() {}
    public void onVisibilityChanged() {}

    public Container parent;
    public Element next;
    public boolean visible = true;
    public short top, left, width, height;

    public void handleEvent(int eventType, boolean forward, Animation context)
    {
        if (forward)
        {
            // The scales stay zero for types 4 and 5, which read their own slots below.
            short scaleX = 0;
            short scaleY = 0;
            if (eventType == 1 || eventType == 2 || eventType == 3)
            {
                int[] buf = context.values;
                // Values are 16.16 fixed point, so >> 16 keeps the whole part: 0x000A8000 gives
                // 10. When offsetMode is set, slots 4 and 5 are added first.
                if (context.offsetMode != 0)
                {
                    scaleX = (short)((buf[0] + buf[4]) >> 16);
                    scaleY = (short)((buf[1] + buf[5]) >> 16);
                }
                else
                {
                    scaleX = (short)(buf[0] >> 16);
                    scaleY = (short)(buf[1] >> 16);
                }
            }

            switch (eventType)
            {
                case 1: // translate
                    GameEngine.setPosition(scaleX, scaleY, this);
                    return;

                case 2: // resize
                    GameEngine.setSize(scaleX, scaleY, this);
                    return;

                case 3: // resize around center
                    // Keeps the center fixed: left 10, width 40 and a new width of 20 give left 10
                    // + 20 - 10 = 20, so the center stays at 30.
                    GameEngine.setBounds(
                        (short)(left + (width >> 1) - (scaleX >> 1)),
                        (short)(top  + (height >> 1) - (scaleY >> 1)),
                        scaleX, scaleY, this);
                    return;

                case 4: // full bounds
                {
                    int[] buf = context.values;
                    short[] bounds;
                    if (context.offsetMode != 0)
                    {
                        bounds = GameEngine.rect(
                            (short)((buf[0] + buf[4]) >> 16),
                            (short)((buf[1] + buf[5]) >> 16),
                            (short)((buf[2] + buf[6]) >> 16),
                            (short)((buf[3] + buf[7]) >> 16));
                    }
                    else
                    {
                        bounds = GameEngine.rect(
                            (short)(buf[0] >> 16),
                            (short)(buf[1] >> 16),
                            (short)(buf[2] >> 16),
                            (short)(buf[3] >> 16));
                    }
                    GameEngine.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], this);
                    return;
                }

                case 5: // visibility
                {
                    int[] buf = context.values;
                    // Only bit 0 of the whole part counts: 3 shows the element and 2 hides it.
                    int val = (context.offsetMode != 0 ? (buf[0] + buf[4]) : buf[0]) >> 16;
                    GameEngine.setVisible((val & 1) != 0, this);
                    return;
                }

                default:
                    break;
            }
        }
        else
        {
            // The backward pass captures the current geometry into the animation. Types 4 and 5
            // write it into slots 4 onward, shifted to 16.16; these are the slots the forward pass
            // adds when offsetMode is set.
            switch (eventType)
            {
                case 1: // translate
                    GameEngine.setPosition(left, top, context);
                    return;

                case 2: // resize
                // Both resize kinds record width and height, because the centered resize takes the
                // same size values.
                case 3: // resize around center
                    GameEngine.setPosition(width, height, context);
                    return;

                case 4: // full bounds
                {
                    int[] buf = context.values;
                    buf[4] = left << 16;
                    buf[5] = top << 16;
                    buf[6] = width << 16;
                    buf[7] = height << 16;
                    return;
                }

                case 5: // visibility
                    context.values[4] = (visible ? 1 : 0) << 16;
                    return;

                default:
                    break;
            }
        }

        // Any other type, in either pass, goes to Component's handler, which is empty.
        super.handleEvent(eventType, forward, context);
    }
}
