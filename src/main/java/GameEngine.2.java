import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameEngine
{
    public static boolean initialized;
    public static int frameCount;
    public static String text;
    public int posX;
    public int posY;
    public static String title;
    public int angle;
    public int acceleration;
    public int rpm;
    public int fuel;
    public int checkpoint;
    public int timer;
    public static int threadCount = 0;
    public int flags;
    public int mode;
    public int targetX;
    public int targetY;
    public static SpriteRenderer drawContext;
    public int velocity;
    public static int tick;
    public int rank;
    public static int[] callDepth;
    public Controller controller;

    // Vertical position on screen, following the parent chain and its scrolling
    public static short getScreenY(Element widget) {
        Container parent = widget.parent;
        if (parent != null) {
            // Example: y 10 inside a parent at screen y 50 scrolled by 20 gives 40. The sum is
            // truncated to short.
            return (short) (widget.y + getScreenY(parent) - parent.scrollY);
        }
        return widget.y;
    }

    // Detaches the widget from its current parent and appends it to the given container
    public static void setParent(Container container, Element widget) {
        Container oldParent = widget.parent;
        if (oldParent != null) {
            if (isDisplayed(widget)) {
                repaint(widget);
                widget.setDisplayed(false);
            }
            Element next = widget.next;
            Element previous = null;
            // The old parent's list is singly linked, so the predecessor is found by walking from
            // firstChild.
            for (Element child = oldParent.firstChild; child != null && widget != child; child = child.next) {
                previous = child;
            }
            // When the widget was the tail, its predecessor becomes the new tail, or null when the
            // list becomes empty.
            if (next == null) {
                oldParent.lastChild = previous;
            }
            if (previous != null) {
                previous.next = next;
            } else {
                oldParent.firstChild = next;
            }
            widget.next = null;
            repaint(widget);
        }
        // A null container only detaches the widget. Otherwise the widget is always appended as
        // the last child.
        widget.parent = container;
        if (container != null) {
            Element last = container.lastChild;
            widget.next = null;
            if (last != null) {
                last.next = widget;
            } else {
                container.firstChild = widget;
            }
            container.lastChild = widget;
            repaint(widget);
            if (isDisplayed(widget)) {
                repaint(widget);
                widget.setDisplayed(true);
            }
        }
    }

    public static void setBounds(short x, short y, short width, short height, Element widget) {
        // Repainting both before and after the change invalidates the old area and the new one.
        // onBoundsChanged runs only after all four fields are set.
        repaint(widget);
        widget.x = x;
        widget.y = y;
        widget.width = width;
        widget.height = height;
        widget.onBoundsChanged();
        repaint(widget);
    }

    public static void stopChannels(AudioPlayerListener manager) {
        // Every beginCall is matched by one decrement of callDepth for the current thread on each
        // return path.
        beginCall();
        // Only channel 0 is stopped.
        for (int index = 0; index < 1; index++) {
            stop(manager.channels[index]);
        }
        callDepth[threadIndex(Thread.currentThread())]--;
    }

    public static AudioPlayerListener getAudioManager() {
        AudioPlayerListener manager = dakarState.audioManager;
        if (manager == null) {
            // A missing manager yields a new one on every call, and it is not stored in dakarState,
            // unlike the shared state below.
            return new AudioPlayerListener();
        }
        return manager;
    }

    public static void removeSound(Mask sound, AudioPlayerListener manager) {
        beginCall();
        // Only the first matching slot of the four is cleared. An absent sound changes nothing.
        for (int index = 0; index < 4; index++) {
            if (manager.sounds[index] == sound) {
                manager.sounds[index] = null;
                break;
            }
        }
        callDepth[threadIndex(Thread.currentThread())]--;
    }

    public static SharedState getSharedState() {
        if (dakarState.sharedState == null) {
            dakarState.sharedState = new SharedState();
        }
        return dakarState.sharedState;
    }

    public static void scrollIntoView(Element widget, boolean preferEnd, Container container) {
        short[] delta = new short[2];
        // The delta is added to the current scroll. A fully visible widget gives 0, 0.
        computeScrollDelta(delta, widget, preferEnd, container);
        scrollBy(delta[0], delta[1], container);
    }

    public static void setScroll(short scrollX, short scrollY, Container container) {
        container.scrollX = scrollX;
        container.scrollY = scrollY;
        repaint(container);
    }

    public static void scrollBy(short dx, short dy, Container container) {
        // No clamping is applied to the new scroll values.
        container.scrollX += dx;
        container.scrollY += dy;
        repaint(container);
    }

    // Computes how far the container must scroll so that the widget becomes visible
    public static void computeScrollDelta(short[] delta, Element widget, boolean preferEnd, Container container) {
        int deltaX = 0;
        int deltaY = 0;
        int offsetX = 0;
        int offsetY = 0;
        // The container must be an ancestor of the widget. Each intermediate parent adds its
        // position minus its own scroll.
        for (Container parent = widget.parent; parent != container; parent = parent.parent) {
            offsetX += parent.x - parent.scrollX;
            offsetY += parent.y - parent.scrollY;
        }
        int left = offsetX + widget.x - container.scrollX;
        int top = offsetY + widget.y - container.scrollY;
        int rightOverflow = left + widget.width - container.width;
        int bottomOverflow = top + widget.height - container.height;
        if (left < 0) {
            deltaX = left;
        }
        // When the widget overflows on both sides, the start edge wins unless preferEnd is set.
        // Example: container width 100, scrollX 0 and a widget at x 80 with width 40 give left 80
        // and rightOverflow 20, so deltaX is 20.
        if ((preferEnd || left >= 0) && rightOverflow > 0) {
            deltaX = rightOverflow;
        }
        if (top < 0) {
            deltaY = top;
        }
        if ((preferEnd || top >= 0) && bottomOverflow > 0) {
            deltaY = bottomOverflow;
        }
        delta[0] = (short) deltaX;
        delta[1] = (short) deltaY;
    }

    public static void paintChildren(SpriteRenderer target, Container container) {
        // Children are painted in list order, so later children are painted last. Invisible
        // children are skipped but stay in the list.
        for (Element child = container.firstChild; child != null; child = child.next) {
            if (child.visible) {
                child.paint(target);
            }
        }
    }

    public static Element getChild(int index, Container container) {
        Element child = container.firstChild;
        // There is no bounds check, and an index past the last child dereferences null. On an
        // empty container, index 0 returns null.
        for (int position = 0; position < index; position++) {
            child = child.next;
        }
        return child;
    }

    public static void removeAnimation(Animation animation, AnimationList list) {
        int indexOf = list.items.indexOf(animation);
        if (indexOf >= 0) {
            // The slot is set to null rather than removed, so other indices stay put. Only the
            // first occurrence is affected.
            list.items.setElementAt(null, indexOf);
            list.dirty = true;
        }
    }

    public static void finishTransition(TreeNode popup) {
        Game screen = dakarState.screen;
        byte transitionMode = screen.transitionMode;
        Element previous;
        // Mode 1 takes the replaced popup from the screen's top. Other modes take it from
        // popup.previous.
        if (transitionMode == 1) {
            previous = screen.topPopup;
        } else {
            previous = popup.previous;
        }
        TreeNode previousPopup = (TreeNode) previous;
        Container container = null;
        if (previous != null) {
            // The popup takes the previous popup's container only when it has no parent yet. In
            // mode 2 the previous popup is detached before the popup is appended there.
            if (popup.parent == null) {
                container = previous.parent;
            }
            if (transitionMode == 1) {
                runTransition(previousPopup, -117, -1, popup);
                screen.topPopup = popup;
            } else if (transitionMode == 2) {
                setParent((Container) null, (Element) previousPopup);
            }
            if (container != null) {
                setParent(container, popup);
            }
        }
        // transitionMode stays set while setFocus runs and is cleared last.
        screen.transitionTime = 0;
        setFocus((Element) popup, dakarState.screen);
        screen.transitionMode = 0;
    }

    public static void closePopup(int transition) {
        Game screen = dakarState.screen;
        // topPopup must not be null. With a previous popup, a mode 1 transition back to it starts.
        // Otherwise the screen takes focus and the top popup is detached.
        TreeNode top = screen.topPopup;
        TreeNode previous = top.previous;
        if (previous != null) {
            startTransition((byte) 1, previous, transition);
        } else {
            setFocus((Element) screen, dakarState.screen);
            screen.topPopup = null;
            setParent((Container) null, (Element) top);
        }
    }

    public static void startTransition(byte transitionMode, TreeNode popup, int transition) {
        Game screen = dakarState.screen;
        // A transition of -2 pushes the popup: it records the current top and becomes the new top
        // before the transition runs.
        if (transition == -2) {
            popup.previous = screen.topPopup;
            screen.topPopup = popup;
        }
        screen.transitionMode = transitionMode;
        // Focus stays on the screen until finishTransition gives it to the popup.
        setFocus((Element) screen, dakarState.screen);
        runTransition(screen.topPopup, -118, transition, popup);
    }

    // Appends a zero-terminated byte string, growing the buffer in steps of 8 bytes
    public static ByteString append(byte[] suffix, ByteString target) {
        int total = length(target.bytes) + length(suffix);
        if (total + 1 > target.bytes.length) {
            byte[] oldBytes = target.bytes;
            // The new size is the next multiple of 8 strictly above total + 1. Example: total 13
            // gives (14 >> 3) + 1 << 3 = 16, and total 15 gives 24.
            target.bytes = new byte[(total + 1 >> 3) + 1 << 3];
            byte[] newBytes = target.bytes;
            int index = 0;
            // Copies up to and including the old terminator. The rest of the new array stays zero.
            while (true) {
                byte value = oldBytes[index];
                newBytes[index] = value;
                if (value == 0) {
                    break;
                }
                index++;
            }
        }
        byte[] bytes = target.bytes;
        // Copying length(suffix) + 1 bytes brings the suffix's own terminator along, so both
        // arrays must already contain a zero byte.
        copyBytes(bytes, suffix, length(bytes), 0, length(suffix) + 1);
        return target;
    }

    public static ByteString concat(byte[] suffix, ByteString source) {
        ByteString result = new ByteString(source.bytes);
        append(suffix, result);
        return result;
    }

    public static ByteString copy(ByteString source, ByteString target) {
        assign(source.bytes, 0, length(source.bytes), target);
        return target;
    }

    public static void assign(byte[] source, int offset, int count, ByteString target) {
        target.bytes = null;
        // Sized count + 1 so the terminator always fits. Copying stops at an earlier zero, and the
        // remainder stays zero.
        target.bytes = new byte[count + 1];
        copyBytes(target.bytes, source, 0, offset, count);
        target.bytes[target.bytes.length - 1] = 0;
    }

    public static ByteString fromString(String value) {
        byte[] bytes = value.getBytes();
        ByteString result = new ByteString();
        // getBytes uses the platform default encoding. A zero byte in the result ends the string
        // early.
        assign(bytes, 0, bytes.length, result);
        return result;
    }

    // Length of a zero-terminated byte string
    public static int length(byte[] bytes) {
        int count;
        // A zero byte must be present, otherwise the scan runs past the array.
        for (count = 0; bytes[count] != 0; count++) {}
        return count;
    }

    // Copies up to count bytes, stopping after a terminating zero
    public static void copyBytes(byte[] destination, byte[] source, int destinationOffset, int sourceOffset, int count) {
        for (int index = 0; index < count; index++) {
            destination[destinationOffset + index] = source[sourceOffset + index];
            // The zero itself is copied before stopping.
            if (source[sourceOffset + index] == 0) {
                break;
            }
        }
    }

    // Writes the decimal digits so that they end at index 15; returns the index of the first character
    public static int formatInt(byte[] buffer, int value) {
        // The buffer needs at least 16 bytes. Index 15 takes the terminator and digits fill
        // backwards from 14. Example: -42 writes '-', '4', '2' at 12 to 14 and returns 12. Zero
        // still writes one digit.
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int position = 15;
        buffer[15] = 0;
        do {
            position--;
            buffer[position] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            position--;
            buffer[position] = 45;
        }
        return position;
    }

    public static String toJavaString(ByteString source) {
        char[] chars = new char[length(source.bytes)];
        for (int index = 0; index < length(source.bytes); index++) {
            // Each byte is widened to a char with its sign, so only bytes below 128 keep their
            // code. For example, 0xE9 becomes U+FFE9.
            chars[index] = (char) source.bytes[index];
        }
        return new String(chars);
    }

    // Writes each character as two bytes, high byte first; returns the offset after the last byte
    public static int writeChars(String value, byte[] buffer, int offset) {
        // The buffer needs 2 * length bytes from offset. Example: "AB" at offset 0 writes 0, 65,
        // 0, 66 and returns 4.
        int length = value.length();
        for (int index = 0; index < length; index++) {
            char charAt = value.charAt(index);
            buffer[offset] = (byte) (charAt >>> 8);
            int next = offset + 1;
            offset = next + 1;
            buffer[next] = (byte) (charAt & 0xff);
        }
        return offset;
    }

    public static short[] center(short[] rect) {
        // Half sizes round down. Example: rect 10, 20, 7, 5 gives 13, 22.
        return point((short) (rect[0] + rect[2] / 2), (short) (rect[1] + rect[3] / 2));
    }

    public static short[] rect(short x, short y, short width, short height) {
        short[] rect = new short[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        return rect;
    }

    public static void fillClipped(short x, short y, short width, short height, RectPainter surface) {
        // x and y are surface coordinates and are not shifted by an origin. The Graphics clip is
        // left set to the intersection. An empty intersection gives a width or height of zero or
        // less.
        int clipRight = surface.clipX + surface.clipWidth;
        int right = x + width;
        int clipBottom = surface.clipY + surface.clipHeight;
        int bottom = y + height;
        if (surface.clipX > x) {
            x = surface.clipX;
        }
        if (surface.clipY > y) {
            y = surface.clipY;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        Graphics graphics = surface.graphics;
        short clippedWidth = (short) (right - x);
        short clippedHeight = (short) (bottom - y);
        graphics.setClip(x, y, clippedWidth, clippedHeight);
        surface.graphics.fillRect(x, y, clippedWidth, clippedHeight);
    }

    public static void setClip(short x, short y, short width, short height, SpriteRenderer target) {
        // Only the stored clip changes. drawRegion applies it to the Graphics on each draw.
        target.clipX = (short) (x + target.originX);
        target.clipY = (short) (y + target.originY);
        target.clipWidth = width;
        target.clipHeight = height;
    }

    // Draws a region of the image at the given position, limited to the current clip
    public static void drawRegion(Cell image, short x, short y, short sourceX, short sourceY, short width, short height, SpriteRenderer target) {
        // x and y are relative to the target origin, while the clip stored by setClip is already
        // absolute. With unclipped set, the whole region is used. Nothing is drawn when the
        // clipped width or height is zero or less. The target must be a RectPainter and the
        // image an ImageEncoder.
        short left = (short) (x + target.originX);
        short top = (short) (y + target.originY);
        short clippedLeft = left;
        short clippedTop = top;
        short clippedWidth = width;
        short clippedHeight = height;
        if (!target.unclipped) {
            short clipX = target.clipX;
            short clipY = target.clipY;
            int clipRight = clipX + target.clipWidth;
            int right = left + width;
            int clipBottom = clipY + target.clipHeight;
            int bottom = top + height;
            if (clipX > left) {
                clippedLeft = clipX;
            }
            if (clipY > top) {
                clippedTop = clipY;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }
            clippedWidth = (short) (right - clippedLeft);
            clippedHeight = (short) (bottom - clippedTop);
        }
        if (clippedWidth > 0 && clippedHeight > 0) {
            // Clipping only narrows the Graphics clip. The image is always placed at left -
            // sourceX, top - sourceY, so source pixel (sourceX, sourceY) lands at (left, top).
            // Example: left 50, sourceX 30 and a clip starting at 60 give 60 - (30 + 10) = 20.
            Image picture = ((ImageEncoder) image).image;
            ((RectPainter) target).graphics.setClip(clippedLeft, clippedTop, clippedWidth, clippedHeight);
            ((RectPainter) target).graphics.drawImage(picture, clippedLeft - (sourceX + (clippedLeft - left)), clippedTop - (sourceY + (clippedTop - top)), 20);
            return;
        }
    }

    public static void addAnimation(Animation animation) {
        AnimationList list = dakarState.screen.animations;
        int present;
        // Adds to the current screen's list only when absent, so this path never adds a duplicate.
        if (list.items.indexOf(animation) >= 0) {
            present = 1;
        } else {
            present = 0;
        }
        if (present == 0) {
            list.items.addElement(animation);
        }
    }

    public static short[] point(short x, short y) {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    public static short[] copyPoint(short[] source) {
        short[] point = new short[2];
        point[0] = source[0];
        point[1] = source[1];
        return point;
    }

    // Returns the object at the index, or the next one in order when the index is -1
    public static Object getObject(int index, ParseState pack) {
        // The cursor advances after it is read, so successive -1 calls walk objects 0, 1, 2 with
        // no bound check.
        if (index == -1) {
            index = pack.cursor++;
        }
        return pack.objects[index];
    }

    // Reads one object record: 0 creates a new object, 1 is null, anything else refers to an object already loaded
    public static Object readObject(short type, boolean readType, boolean topLevel, ParseState pack) {
        short tag = readShort(pack);
        if (tag == 0) {
            short kind = type;
            if (readType) {
                kind = readShort(pack);
            }
            // The slot is taken before the body is read, so nested objects get later slots and
            // slot numbers follow the order in which records start in the stream. The object is
            // stored only after its body is read, so a reference to it from inside its own body
            // finds null.
            int slot = pack.loadedCount;
            pack.loadedCount = slot + 1;
            Object[] loaded = pack.loadedObjects;
            Object created;
            Object result;
            switch (kind) {
                case -6:
                    created = new Integer(readInt(pack.stream));
                    result = created;
                    break;
                case -4:
                    created = new Short(readShort(pack));
                    result = created;
                    break;
                case -3:
                    created = new Byte(readByte(pack.stream));
                    result = created;
                    break;
                case -2:
                    {
                        boolean flag;
                        if (readByte(pack.stream) != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        created = new Boolean(flag);
                        result = created;
                        break;
                    }
                case 1:
                    {
                        ImageEncoder image = new ImageEncoder();
                        created = image;
                        image.load(pack);
                        result = created;
                        break;
                    }
                case 2:
                    {
                        int length = readShort(pack) * 3 + 4;
                        byte[] bytes = new byte[length];
                        readBytes(bytes, 0, length, pack.stream);
                        created = bytes;
                        result = created;
                        break;
                    }
                case 3:
                    {
                        FrameTable sheet = new FrameTable();
                        created = sheet;
                        sheet.frames = (short[]) readObject((short) 4, false, false, pack);
                        sheet.image = (Cell) readObject((short) -21, true, false, pack);
                        result = created;
                        break;
                    }
                case 4:
                    // Sprite frames are records of 8 shorts each, so the stored frame count is
                    // shifted left by 3.
                    created = readShorts(readShort(pack) << 3, pack);
                    result = created;
                    break;
                case 5:
                    {
                        Scene scene = new Scene();
                        created = scene;
                        scene.load(pack);
                        result = created;
                        break;
                    }
                case 6:
                    created = readShorts(readShort(pack), pack);
                    result = created;
                    break;
                case 7:
                    created = readByteData(pack, (byte[]) null);
                    result = created;
                    break;
                case 8:
                    {
                        // Three unsigned bytes
                        short[] color = (short[]) (created = new short[3]);
                        // Each byte is read signed and raised by 256 when negative, giving 0 to
                        // 255. Example: 0xC8 reads as -56 and stores 200.
                        short oldRed = color[0];
                        byte red = readByte(pack.stream);
                        int redValue;
                        if (red < 0) {
                            redValue = red + 256;
                        } else {
                            redValue = red;
                        }
                        color[0] = (short) redValue;
                        short oldGreen = color[1];
                        byte green = readByte(pack.stream);
                        int greenValue;
                        if (green < 0) {
                            greenValue = green + 256;
                        } else {
                            greenValue = green;
                        }
                        color[1] = (short) greenValue;
                        short oldBlue = color[2];
                        byte blue = readByte(pack.stream);
                        int blueValue;
                        if (blue < 0) {
                            blueValue = blue + 256;
                        } else {
                            blueValue = blue;
                        }
                        color[2] = (short) blueValue;
                        result = created;
                        break;
                    }
                case 9:
                    {
                        AnimationList list = new AnimationList();
                        created = list;
                        list.delay = readInt(pack.stream);
                        boolean flag;
                        if (readByte(pack.stream) != 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        list.enabled = flag;
                        list.period = readInt(pack.stream);
                        Vector items = list.items;
                        short count = readShort(pack);
                        // Earlier items are cleared, and a count of zero leaves the list empty.
                        // dirty is cleared after filling.
                        items.removeAllElements();
                        items.ensureCapacity(count);
                        for (int index = 0; index < count; index++) {
                            items.addElement((Animation) readObject((short) -1, true, false, pack));
                        }
                        list.dirty = false;
                        result = created;
                        break;
                    }
                case 10:
                    {
                        Layer label = new Layer();
                        created = label;
                        loadLabel(pack, label);
                        result = created;
                        break;
                    }
                case 11:
                    {
                        Container container = new Container();
                        created = container;
                        container.load(pack);
                        result = created;
                        break;
                    }
                case 12:
                    {
                        Button button = new Button();
                        created = button;
                        loadButton(pack, button);
                        result = created;
                        break;
                    }
                case 13:
                    {
                        Menu menu = new Menu();
                        created = menu;
                        menu.load(pack);
                        result = created;
                        break;
                    }
                case 14:
                    {
                        TextBox textBox = new TextBox();
                        created = textBox;
                        loadTextBox(pack, textBox);
                        result = created;
                        break;
                    }
                case 15:
                    {
                        ByteString string = new ByteString();
                        created = string;
                        short length = readShort(pack);
                        string.bytes = null;
                        byte[] bytes = new byte[length];
                        readBytes(bytes, 0, length, pack.stream);
                        // The bytes are kept as stored, and no terminator is added.
                        string.bytes = bytes;
                        result = created;
                        break;
                    }
                case 16:
                    {
                        Gauge gauge = new Gauge();
                        created = gauge;
                        gauge.load(pack);
                        result = created;
                        break;
                    }
                case 17:
                    {
                        Ticker ticker = new Ticker();
                        created = ticker;
                        ticker.load(pack);
                        result = created;
                        break;
                    }
                case 18:
                    {
                        ListBox listBox = new ListBox();
                        created = listBox;
                        listBox.load(pack);
                        result = created;
                        break;
                    }
                case 19:
                    {
                        Table table = new Table();
                        created = table;
                        table.load(pack);
                        result = created;
                        break;
                    }
                case 20:
                    {
                        Font font = new Font();
                        created = font;
                        font.glyphMap = (short[]) readObject((short) 21, false, false, pack);
                        font.sheet = (FrameTable) readObject((short) 3, true, false, pack);
                        short[] frames = font.sheet.frames;
                        int frameCount = font.sheet.frames.length >> 3;
                        short[] glyphMap = font.glyphMap;
                        // A freshly read map has only index 0 set, so this builds it. A map
                        // reached by reference that already has a count is left as it is. Index 1
                        // holds the first code, index 2 the number of codes, and entry 3 + code -
                        // first holds the frame index.
                        if (glyphMap[2] == 0) {
                            // Map character codes to frame indices, -1 for characters without a frame
                            int firstCode = frames[7] & 0xff;
                            int lastCode = frames[(frameCount - 1 << 3) + 7] & 0xff;
                            for (int code = firstCode; code <= lastCode; code++) {
                                glyphMap[3 + code - firstCode] = -1;
                            }
                            for (int index = 0; index < frameCount; index++) {
                                glyphMap[3 + (frames[(index << 3) + 7] & 0xff) - firstCode] = (short) index;
                            }
                            glyphMap[1] = (short) firstCode;
                            glyphMap[2] = (short) (lastCode - firstCode + 1);
                        }
                        result = created;
                        break;
                    }
                case 21:
                    {
                        // The length is read as an int, but only index 0 comes from the stream;
                        // the other entries start at zero.
                        short[] values = new short[readInt(pack.stream)];
                        short oldFirst = values[0];
                        values[0] = readShort(pack);
                        created = values;
                        result = created;
                        break;
                    }
                case 22:
                    {
                        MidiContentType clip = new MidiContentType();
                        created = clip;
                        Mask sound = clip;
                        sound.data = readByteData(pack, sound.data);
                        result = created;
                        break;
                    }
                default:
                    // An unknown kind reads no body but still uses up a slot, which stays null.
                    result = null;
                    break;
            }
            loaded[slot] = result;
            return result;
        }
        if (tag == 1) {
            return null;
        }
        // References count from tag 2 upward, first through the objects of each non-null
        // dependency in order, then through this pack's loaded slots. Example: tag 7 with one
        // dependency holding 3 objects gives reference 5, which becomes loaded slot 2.
        short reference = (short) (tag - 2);
        int dependencyCount = pack.dependencyCount;
        for (int index = 0; index < dependencyCount; index++) {
            ParseState dependency = pack.dependencies[index];
            if (dependency != null) {
                if (reference < dependency.objectCount) {
                    return dependency.objects[reference];
                }
                reference -= dependency.objectCount;
            }
        }
        if (reference < pack.loadedCapacity) {
            return pack.loadedObjects[reference];
        }
        return null;
    }

    public static void load(ArchiveReader stream, ParseState pack) {
        pack.loaded = true;
        pack.stream = stream;
        if (readByte(pack.stream) != 0) {}
        // The header order is one ignored byte, a counted run of variable-length shorts read and
        // discarded, the object count, then the size of the loaded-object table.
        int skipCount = readInt(pack.stream);
        for (int index = 0; index < skipCount; index++) {
            readShort(pack);
        }
        int objectCount = readInt(pack.stream);
        pack.objectCount = objectCount;
        pack.objects = new Object[objectCount];
        pack.loadedCapacity = readInt(pack.stream);
        pack.loadedObjects = new Object[pack.loadedCapacity];
        pack.loadedCount = 0;
        for (int index = 0; index < objectCount; index++) {
            pack.currentIndex = index;
            pack.objects[index] = readObject((short) 0, true, true, pack);
        }
        // Resets the sequential cursor so that getObject(-1) starts at the first object.
        pack.cursor = 0;
        // With the table and stream dropped here, readObject can resolve references into this pack
        // only while load runs.
        pack.loadedObjects = null;
        pack.stream = null;
    }

    public static short[] readShorts(int count, ParseState pack) {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = readShort(pack);
        }
        return values;
    }

    // Variable-length value: the low bit of each byte says whether another byte follows
    public static short readShort(ParseState pack) {
        byte first = readByte(pack.stream);
        // Each byte holds a continue flag in bit 0 and seven payload bits above it. Groups come
        // low first, and the sign comes from the last byte read because every byte is
        // sign-extended. Example: 0x0A gives 5, 0xFE gives -1, and 0x03 then 0x04 gives 1 | 2 << 7
        // = 257.
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = readByte(pack.stream);
            // The second byte's flag bit lands on bit 6 and is cleared by ~0x7f, which also keeps
            // the seven bits already taken from the first byte.
            value = second << 6 & ~0x7f | value & 0x7f;
            if ((second & 1) != 0) {
                // The third byte's flag bit lands on bit 13 and is cleared by ~0x3fff. No fourth
                // byte is ever read.
                value = readByte(pack.stream) << 13 & ~0x3fff | value & 0x3fff;
            }
        }
        return (short) value;
    }

    public static void readAnimationState(ParseState pack, AnimationState animationState) {
        animationState.animation = (Animation) readObject((short) -1, true, false, pack);
        animationState.sequence = readInt(pack.stream);
        if (animationState.status == 0) {}
        int flag;
        if (readByte(pack.stream) != 0) {
            flag = 1;
        } else {
            flag = 0;
        }
        int stored = flag;
        int current;
        if (animationState.status == 0) {
            current = 1;
        } else {
            current = 0;
        }
        // Restarts from frame 0 when the stored byte is nonzero while status is nonzero, or zero
        // while status is zero. Otherwise status and frame are kept.
        if (stored != current) {
            animationState.status = 1;
            animationState.frame = 0;
        }
    }

    public static void setAnimation(Animation animation, int sequence, AnimationState animationState) {
        animationState.animation = animation;
        animationState.sequence = sequence;
        animationState.frame = 0;
        animationState.time = 0;
    }

    // Position is kept in 16.16 fixed point
    public static void setPosition(short x, short y, AnimationState animationState) {
        // Example: x 3 stores 196608. Only indices 4 and 5 change.
        animationState.position[4] = x << 16;
        animationState.position[5] = y << 16;
    }

    public static void assignSound(Mask sound, Channel channel) {
        beginCall();
        if (channel.sound != null) {
            if (!isPlaying(channel)) {
                // This nested beginCall is undone right after pending is read, which keeps the
                // depth balanced.
                beginCall();
                boolean pending = channel.pending;
                callDepth[threadIndex(Thread.currentThread())]--;
                if (pending) {
                    stop(channel);
                }
            } else {
                stop(channel);
            }
            // Reassigning the same sound still stops it but keeps its player, and this early
            // return must undo beginCall too.
            if (channel.sound == sound) {
                callDepth[threadIndex(Thread.currentThread())]--;
                return;
            }
            // The previous sound is released unless its state is 300.
            if (getState(channel.sound) != 300) {
                release(channel.sound);
            }
        }
        channel.sound = sound;
        if (sound != null) {
            // Players are created lazily, and the channel's stored looping and volume are applied
            // to each newly assigned sound.
            if (sound.player == null) {
                createPlayer(sound);
            }
            setLooping(channel.looping, channel);
            setVolume(channel.volume, channel);
        }
        callDepth[threadIndex(Thread.currentThread())]--;
    }

    public static boolean isPlaying(Channel channel) {
        beginCall();
        boolean playing;
        if (channel.sound != null && getState(channel.sound) == 400) {
            playing = true;
        } else {
            playing = false;
        }
        callDepth[threadIndex(Thread.currentThread())]--;
        return playing;
    }

    // Volume ranges from 0 to 255 and is scaled to the player's 0 to 100
    public static void setVolume(short volume, Channel channel) {
        beginCall();
        channel.volume = volume;
        if (channel.sound != null) {
            VolumeControl control = (VolumeControl) ((Controllable) channel.sound.player).getControl("VolumeControl");
            if (control != null) {
                // Example: 255 gives 100, 128 gives 50, and 1 gives 0. The volume is stored even
                // without a sound, and assignSound applies it later.
                control.setLevel(volume * 100 / 255);
            }
        }
        callDepth[threadIndex(Thread.currentThread())]--;
    }

    public static void setLooping(boolean looping, Channel channel) {
        beginCall();
        channel.looping = looping;
        if (channel.sound != null) {
            Player player = channel.sound.player;
            int loopCount;
            if (looping) {
                // A loop count of -1 repeats the player indefinitely, and 1 plays once. The
                // setting is stored for sounds assigned later.
                loopCount = -1;
            } else {
                loopCount = 1;
            }
            player.setLoopCount(loopCount);
        }
        callDepth[threadIndex(Thread.currentThread())]--;
    }
}
