import javax.microedition.lcdui.Display;

public class GameEngine {
    public int position;
    public int idleTicks;
    public static Object resource;
    public static String message;
    public static boolean loaded;
    public int target;
    public static String caption;
    public int phase;
    public static Dakar app;
    public int accum;
    public int rate;
    public int counter;
    public static SceneState dakarState;
    public int gapFrame;
    public static int step;
    public Peer peer;

    //================================================================
    // Static utility methods
    //================================================================

    public static int copyBytes(ParseState ps, int len, byte[] dst, int off, ImageEncoder dec) {
        readBytes(dst, off, len, ps.reader);
        // Returns the offset just past the copied bytes.
        return off + len;
    }

    public static void drawFrame(int idx, SpriteRenderer ra, short x, short y, FrameTable ft) {
        // Each frame uses 8 shorts. Entries 0..3 are passed on to drawImageClipped, entries 4..5
        // offset the draw position, and entries 6..7 hold the extent.
        int i8 = idx << 3;
        short[] data = ft.data;
        drawImageClipped(ft.cell, (short)(x + data[i8 + 4]), 
                         (short)(y + data[i8 + 5]), 
                         data[i8 + 0], data[i8 + 1], data[i8 + 2], data[i8 + 3], ra);
    }

    public static short getFrameWidth(int idx, FrameTable ft) {
        return ft.data[(idx << 3) + 3];
    }

    public static short getFrameHeight(int idx, FrameTable ft) {
        return ft.data[(idx << 3) + 2];
    }

    public static byte[] readByteArray(ParseState ps, byte[] dst) {
        // A length prefix is followed by that many bytes. dst is not used.
        int len = readLength(ps.reader);
        byte[] result = new byte[len];
        readBytes(result, 0, len, ps.reader);
        return result;
    }

    public static void selectFrame(int idx, Effect ef) {
        Model obj = ef.model;
        if (obj != null) {
            // The frame index wraps by the frame count. For example, index 23 with 10 frames
            // selects frame 3.
            int i = idx % (((FrameTable)obj).data.length >> 3);
            ef.index = i;
            setExtent(((FrameTable)obj).data[(i << 3) + 6], 
                          ((FrameTable)obj).data[(i << 3) + 7], ef);
        }
    }

    public static void loadTileData(ParseState ps, Cell2 tl) {
        readRecord(ps, (Context)tl);
        tl.offsets = (short[])readValue((short)6, false, false, ps);
    }

    //================================================================
    // Short table lookups
    //================================================================

    /**
     * Binary search for id among the sorted keys stored from index 6;
     * table[0] holds the number of keys.
     */
    public static int searchShortTable(int id, short[] table) {
        int idx = table[0] >> 1;           // Start at middle
        int count = table[0] - 1;
        int end = 0;

        // Keys from index 6 must be in ascending order. On an exact match the index is returned.
        // Otherwise end ends on the last key below id.
        while (count != end) {
            if (table[6 + idx] < id) {     // table[6] = data start
                end = idx;
                int span = count - idx >> 1;
                idx += span > 0 ? span : 1;
            } else {
                if (table[6 + idx] <= id) {
                    return idx;
                }
                count = idx - 1;
                idx = count - ((count - end) >> 1);
            }
        }

        // Below the first key: retry with the key held in table[5], if any
        return (end != 0 || table[6] <= id)
            ? end
            : (table[5] != 0 ? searchShortTable(table[5], table) : -1);
    }

    /**
     * Reads one row of values (1, 2 or 4 bytes each) into rowData.
     * An out-of-range row wraps around when table[5] is set, else it is clamped.
     */
    public static void decodeRow(int flagsPos, int[] rowData, int offset, short[] table) {
        int totalRows = table[0];
        int bitsPerRow = table[2];
        int height = table[1];
        int dataPos = 6 + totalRows;       // Start of data section

        int idx = flagsPos;
        int count = table[0];
        // An out-of-range row moves only one step: with table[5] set, a negative row becomes the
        // last row and a row past the end becomes row 0. Otherwise it is clamped to the nearest
        // row.
        if (flagsPos < 0) {
            idx = table[5] != 0 ? count - 1 : 0;
        } else if (flagsPos >= count) {
            idx = table[5] != 0 ? 0 : count - 1;
        }

        int byteOffset = idx * bitsPerRow * height;
        if (bitsPerRow > 1) {
            // For 2- and 4-byte values the byte count becomes a short index into the data section.
            // For example, row 3 with 2-byte values and height 4 is 24 bytes, or 12 shorts, so it
            // starts at dataPos + 12.
            byteOffset = (byteOffset >> 1) + dataPos;
        }

        for (int i = 0; i < height; i++) {
            int val;
            if (bitsPerRow == 4) {
                // A 4-byte value is two shorts with the high half first; the low half is masked so
                // its sign bit does not spread into the high half. byteOffset moves by two shorts
                // per value, once here and once after the branch.
                val = table[byteOffset++] << 16 | table[byteOffset] & '\uffff';
            } else {
                if (bitsPerRow == 2) {
                    val = table[byteOffset];
                } else {
                    // For 1-byte values byteOffset stays a byte count, and the data section is
                    // packed two bytes per short. An even offset takes the high byte (shift 8) and
                    // an odd offset takes the low byte. The byte cast sign-extends the result.
                    val = (byte)(table[dataPos + (byteOffset >> 1)] >> ((~byteOffset & 1) << 3));
                }
            }
            byteOffset++;
            rowData[i + offset] = val;
        }
    }

    //================================================================
    // ItemList management
    //================================================================

    public static Element getElement(int idx, Panel es) {
        return es.items[idx];
    }

    public static void layoutRow(Panel es) {
        if (es.count > 0) {
            Element first = es.items[0];
            Element last = es.items[es.count - 1];
            Container b = es.bounds;
            
            boolean wide = es.vertical
                ? (short)(last.top + last.height - 1) - first.top > b.viewHeight
                : (short)(last.left + last.width - 1) - first.left > b.viewWidth;

            short vx = b.originX;
            short vy = b.originY;
            
            // Centered content that fits is offset by minus half the free space. For example, in a
            // 100-wide view with content spanning 0..59, vx = -(100 - 59) / 2 = -20.
            if (es.centered && !wide) {
                if (es.vertical) {
                    vy = (short)(-(b.viewHeight + (first.top - (short)(last.top + last.height - 1))) / 2);
                } else {
                    vx = (short)(-(b.viewWidth + (first.left - (short)(last.left + last.width - 1))) / 2);
                }
            } else {
                if (es.vertical) {
                    vy = first.top;
                } else {
                    vx = first.left;
                }
            }
            setOrigin(vx, vy, b);
        }

        if (es.nextItem != null) {
            short[] margins = new short[2];
            computeOverflow(margins, es.items[0], false, es.bounds);
            boolean firstLeft = margins[0] == 0;
            boolean firstTop = margins[1] == 0;
            
            computeOverflow(margins, es.items[es.count - 1], false, es.bounds);
            boolean lastRight = margins[0] == 0;
            boolean lastBottom = margins[1] == 0;

            // The navigation items stay hidden only when both the first and the last item report
            // zero overflow on both axes.
            boolean needNav = !(firstLeft && firstTop && lastRight && lastBottom);
            
            setVisibleFlag(needNav, (Element)es.nextItem);
            setVisibleFlag(needNav, (Element)es.prevItem);
        }

        es.refresh();
    }

    public static void setEnabled(boolean flag, LoadableNode er) {
        // The event is sent only on a real change.
        if (flag != er.enabledFlag) {
            er.enabledFlag = flag;
            dispatchEvent(er, -125, flag ? 1 : 0, er);
        }
    }

    public static void setFocused(boolean flag, LoadableNode ctrl) {
        if (flag != ctrl.activeFlag) {
            ctrl.activeFlag = flag;
            dispatchEvent(ctrl, -126, flag ? 1 : 0, ctrl);
            
            // On losing focus, the node is reattached only if it is a direct child of the current
            // state, walking the children through frame links.
            if (!ctrl.activeFlag) {
                Element child = dakarState.current.firstChild;
                boolean found = false;
                
                while (child != null) {
                    if (child == ctrl) {
                        found = true;
                        break;
                    }
                    child = child.frame;
                }
                
                if (found) {
                    attachNode((Element)ctrl, dakarState.current);
                }
            }
        }
    }

    public static void setPressed(boolean flag, LoadableNode ds) {
        if (flag != ds.visibleFlag) {
            ds.visibleFlag = flag;
            dispatchEvent(ds, -127, flag ? 1 : 0, ds);
        }
    }

    public static LoadableNode getItem(int idx, ItemList er) {
        return (LoadableNode)getElement(idx, (Panel)er);
    }

    public static void selectIndex(int newIdx, boolean flag, ItemList er) {
        int oldIdx = er.selected;
        // Selecting the current index returns at once, so no press events are sent twice.
        if (oldIdx == newIdx) return;

        er.selected = newIdx;

        // A negative old index means nothing was selected. newIdx must be a valid index.
        if (oldIdx >= 0) {
            setPressed(false, (LoadableNode)er.items[oldIdx]);
        }

        LoadableNode er2 = (LoadableNode)er.items[newIdx];
        layoutNode(er2, false, er.bounds);
        setPressed(true, er2);

        // Next is focusable unless on the last item, and previous unless on the first. This is
        // skipped while locked.
        if (er.nextItem != null && !er.locked) {
            setFocused(newIdx < er.count - 1, er.nextItem);
            setFocused(newIdx > 0, er.prevItem);
        }

        if (flag) {
            attachNode((Element)er2, dakarState.current);
        }
    }

    //================================================================
    // Element and text helpers
    //================================================================

    public static void applyBounds(short[] coords, ColoredElement ae) {
        short x = coords[0];
        short y = coords[1];
        short z = coords[2];

        // Marks the element dirty only when a channel changes.
        if (x != ae.red || y != ae.green || z != ae.blue) {
            ae.red = (short)x;
            ae.green = (short)y;
            ae.blue = (short)z;
            markDirty(ae);
        }
    }

    public static void readColored(ParseState ps, ColoredElement ae) {
        readBounds(ps, (Element)ae);
        ae.filled = readInt(ps.reader) != 0;
        ae.red = readCompact(ps);
        ae.green = readCompact(ps);
        ae.blue = readCompact(ps);
    }

    public static void setFont(Font font, Layer ce) {
        if (ce.font != font) {
            ce.font = font;
            wrapText(ce);
            if (!ce.wrapped) {
                computeOffsets(ce);
            }
            markDirty(ce);
        }
    }

    public static void readText(ParseState ps, Layer ce) {
        readBounds(ps, (Element)ce);
        ce.text = null;
        ce.text = (ByteString)readValue((short)15, false, false, ps);
        ce.font = (Font)readValue((short)20, false, false, ps);
        ce.spacing = readInt(ps.reader);
        // The read value is discarded, but it must still be read to keep the stream position for
        // the wrap flag.
        readCompact(ps);
        ce.wrapped = readInt(ps.reader) != 0;
        wrapText(ce);
        if (!ce.wrapped) {
            computeOffsets(ce);
        }
    }

    /**
     * Text wrapping with word breaking.
     * Spaces (32) and carriage returns (13) are break points.
     */
    public static void wrapText(Layer ce) {
        short maxW = ce.width;
        Font font = ce.font;
        if (maxW == 0 || font == null) return;

        if (!ce.wrapped) {
            ce.lineCount = 1;
            return;
        }

        ByteString ss = ce.text;
        short i = 0;
        short lastBreak = -1;
        int lineAccum = 0, breakWidth = 0;
        // The line buffers are sized as one line per 8 bytes plus 8.
        int maxLines = (byteLength(ss.bytes) >> 3) + 8;
        
        short[] rawStarts = new short[maxLines];
        short[] rawWidths = new short[maxLines];
        short lineCount = 1;
        rawStarts[0] = 0;

        // The text must end in a zero byte. A 13 byte always forces a new line, because it never
        // passes the fit test.
        while (ss.bytes[i] != 0) {
            byte ch = ss.bytes[i];
            
            // Track word boundaries for wrapping
            if (ch == 13 || ch == 32) {
                lastBreak = i;
                breakWidth = lineAccum;
            }
            
            if (ch != 13 && lineAccum + measureChar(ch, lineAccum == 0, true, true, font) <= maxW) {
                // Accumulate character widths
                lineAccum += measureChar(ch, lineAccum == 0, false, true, font);
            } else {
                // Handle line break
                if (lastBreak == -1) {
                    // With no space on the line the break falls just before the current character,
                    // so that character starts the next line.
                    lastBreak = (short)(i - 1);
                    breakWidth = lineAccum;
                }
                
                // Adjust width at break point
                if (lastBreak > 0) {
                    byte bc = ss.bytes[lastBreak - 1];
                    breakWidth += measureChar(bc, breakWidth == 0, true, true, font)
                                - measureChar(bc, breakWidth == 0, false, true, font);
                }
                
                rawWidths[lineCount - 1] = (short)breakWidth;
                rawStarts[lineCount++] = (short)(lastBreak + 1);
                // The scan resumes after the break character, so the space or return is not
                // carried into the next line.
                i = lastBreak;
                lastBreak = -1;
                lineAccum = 0;
            }
            i++;
        }

        // Final line
        short[] starts = new short[lineCount + 1];
        short[] widths = new short[lineCount];
        
        for (int j = 0; j < lineCount; j++) {
            starts[j] = rawStarts[j];
            widths[j] = rawWidths[j];
        }
        
        if (i > 0) {
            byte ch = ss.bytes[i - 1];
            lineAccum += measureChar(ch, lineAccum == 0, true, true, font)
                       - measureChar(ch, lineAccum == 0, false, true, font);
        }
        
        starts[lineCount] = i;
        widths[lineCount - 1] = (short)lineAccum;

        ce.lineStarts = starts;
        ce.lineWidths = widths;
        ce.lineCount = lineCount;
        ce.maxWidth = maxW;
        // Height is the line count times font.widths[0].
        setExtent((short)maxW, (short)(lineCount * font.widths[0]), ce);
    }

    public static void computeOffsets(Layer text) {
        ByteString ss = text.text;
        Font font = text.font;
        if (ss == null || font == null) return;
        
        if (text.wrapped && text.lineStarts == null) return;

        short[] offsets = new short[text.lineCount];
        // Only entry 0 is filled, with the width of the whole text as a single line.
        offsets[0] = (short)measureText(ss, 0, byteLength(ss.bytes), true, font);
        text.lineWidths = offsets;
    }

    public static void setText(ByteString str, Layer ce) {
        ce.text = str;
        wrapText(ce);
        if (!ce.wrapped) {
            computeOffsets(ce);
        }
        // This always evaluates to 0.
        ce.scrollStart = ((short)0 < ce.lineCount) ? (short)0 : (ce.lineCount > 0 ? (short)(ce.lineCount - 1) : (short)0);
        markDirty(ce);
    }

    //================================================================
    // Game state
    //================================================================

    public static void setLimit(boolean flag, int val, GameState2 es) {
        es.muted = flag;
        if (flag) {
            int max = es.stats.source[es.engine.classId * 12 + 9];
            switch (9) {
                case 9: max += 128; break;
                case 10:
                case 11: max *= 10; break;
                default: break;
            }
            // The level is clamped to 1..(class stat + 128), and only when flag is set.
            val = val > max ? max : (val < 1 ? 1 : val);
            es.level = val;
        }
    }

    public static boolean isNotBlocked(GameState2 es) {
        return !testFlag(es.engine.mode, 6, es);
    }

    public static void updatePosition(GameEngine pe, GameState2 es) {
        int classId = pe.classId, mode = pe.mode;
        int newZ = es.posX, newY = es.posY, newX = es.direction;
        int lvl = es.engine.idleTicks;

        // Interpolation is skipped for modes 0 and 1, when bit 6 of the mode is set, and when the
        // camera already sits at idleTicks. In those cases the unadjusted position is scaled.
        if (!testFlag(mode, 6, es) && mode != 0 && 1 != mode && es.camera.frameOffset != lvl) {
            int zD0 = lvl == 0 ? 0 : getDelta(classId, lvl, true, es.camera);
            int yD0 = lvl == 0 ? 0 : getDelta(classId, lvl, false, es.camera);
            int zD1 = getDelta(classId, lvl + 1, true, es.camera);
            int yD1 = getDelta(classId, lvl + 1, false, es.camera);
            
            int zD2 = lvl == 0 ? 0 : es.camera.thresholds[lvl - 1];
            // pos is the progress between thresholds lvl-1 and lvl in 1/1024 steps. For example,
            // with thresholds 100 and 200 and baseOffset 150 << 10, pos = 51200 / 100 = 512, which
            // is halfway.
            int pos = (pe.baseOffset - (zD2 << 10)) / (es.camera.thresholds[lvl + 1 - 1] - zD2);
            
            newZ += zD0 + (pos * (zD1 - zD0) >> 10);
            newY += yD0 + (pos * (yD1 - yD0) >> 10);
            newX += pe.accum;
        }
        es.engine.anchorY = computeScale(classId, newZ, newY, newX, es);
    }

    public static boolean tryScroll(int shift, int type, int max, int c1, int c2, int c3, GameState2 es) {
        if (es.engine.speed == 0) {
            int limit = c3 << 10;
            // delta = c1 * c2 * 1024 * shift / 100000, computed in int arithmetic.
            int delta = (c2 * c1 << 10) * shift / 100000;
            
            // Cap at maximum
            if (max + delta > limit) {
                delta = limit - max;
                handleInput(5, true, es.engine);
            }
            
            GameEngine engine = es.engine;
            // Types 5 and 8 go to the counter and type 7 to the position. Other types change
            // nothing but still return the ratio test.
            switch (type) {
                case 5:
                case 8:
                    setCounter(engine.counter + delta, engine);
                    break;
                case 7:
                    setPosition(engine.position + delta, engine);
                    break;
            }
            // True while the new total is below 768/1024 (75 %) of the limit. Per unit of c3 the
            // limit is 1024, and 76800 / 100 = 768.
            return (max + delta) / c3 * 100 < 76800;
        }
        return false;
    }

    public static void recordMinimum(int x, int y, int z, int w, GameState2 es) {
        // -1 marks an empty cell. A cell keeps the smallest z seen, together with its w.
        if (-1 == es.grid[x][y][0] || z < es.grid[x][y][0]) {
            es.grid[x][y][0] = z;
            es.grid[x][y][1] = w;
        }
    }

    public static boolean isFinished(GameState2 es) {
        return es.phase == 0;
    }

    public static boolean testFlag(int mask, int idx, GameState2 es) {
        // mask is a bit position within limits[idx].
        return ((es.limits[idx] >> mask) & 1) != 0;
    }

    /**
     * Scales current, taken between threat and base, into 1..limit,
     * where the limit comes from the stats of the given class.
     */
    public static int computeScale(int classId, int threat, int base, int current, GameState2 es) {
        // Because of the constant switch, the limit is always the class stat plus 128. A current
        // at or beyond base gets the top value, and one at or below threat gets 1.
        if (current >= base) {
            int max = es.stats.source[classId * 12 + 9];
            switch (9) {
                case 9: max += 128; break;
                case 10:
                case 11: max *= 10; break;
                default: break;
            }
            return max;
        }
        
        if (current <= threat) {
            return 1;
        }
        
        // Interpolation
        int threatScaled = threat;
        int baseScaled = base;
        int currentScaled = current;
        int maxVal = current > base ? current : base;
        int mask = 0;
        // This loop builds 0x7FFFFFFF. Values at or above that >> 10 (2097151) are divided by 1000
        // so the << 10 shift that follows stays within int range.
        for (int k = 0; k < 4; k++) {
            mask = mask << 8;
            if (k != 0) {
                mask = mask | 255;
            } else {
                mask = mask | 127;
            }
        }
        
        // Scale down large values to keep the fixed-point math in range
        if (maxVal >= mask >> 10) {
            threatScaled = threat / 1000;
            baseScaled = base / 1000;
            currentScaled = current / 1000;
        }
        
        int range = baseScaled - threatScaled << 10;
        int slots = es.stats.source[classId * 12 + 9];
        switch (9) {
            case 9: slots += 128; break;
            case 10:
            case 11: slots *= 10; break;
            default: break;
        }
        
        // The result is about 2 + (current - threat) * (slots - 2) / (base - threat) in 10-bit
        // fixed point. For example, with threat 0, base 1000, slots 128 and current 500, the step
        // is 1024000 / 126 = 8126, then 524288000 / 8126 = 64519, >> 10 = 63, plus 2 = 65.
        int scaled = ((int)(((long)(currentScaled - threatScaled << 10) << 10)
                         / (range / (slots - 2))) >> 10 << 10 >> 10) + 2;
        
        int max = es.stats.source[classId * 12 + 9];
        switch (9) {
            case 9: max += 128; break;
            case 10:
            case 11: max *= 10; break;
            default: break;
        }
        return clamp(scaled, 1, max);
    }

    public static void advanceFrame(GameState2 es) {
        int m = es.engine.mode;
        boolean ready = m == 4;

        if (isFinished(es)) {
            es.selection = computeScale(es.lives, es.posX, es.posY, es.direction, es);
            es.direction += es.engine.accum;
            es.posX += getDelta(es.lives, es.camera.frameOffset, true, es.camera);
            es.posY += getDelta(es.lives, es.camera.frameOffset, false, es.camera);
            updatePosition(es.engine, es);
            
            // After 7 frames, or at once in mode 4, the counter restarts at -1. Row 7 records a
            // minimum only outside mode 4.
            if (++es.slotCount >= 7 || ready) {
                es.slotCount = -1;
                if (!ready) {
                    recordMinimum(7, es.lives, es.direction,
                        computeScale(es.lives, es.posX, es.posY, es.direction, es), es);
                }
            }
        }

        if (!ready) {
            recordMinimum(es.mode, es.engine.classId, es.engine.accum, -1, es);
        }

        int y = es.engine.anchorY;
        // Mode 4 maps to 2. Otherwise an anchor of 3 or less gives 3, 81 or more gives 2, and
        // anything between gives 4.
        int mode = 4 == es.engine.mode ? 2 : (y <= 3 ? 3 : (y >= 81 ? 2 : 4));
        handleInput(mode, false, ((GameWorld)dakarState.current).playerUnits);
    }

    public static void fillTable(ByteStream dis, boolean read, GameState2 es) {
        // Read and write visit all 48 cells in the same order, so saved data round-trips. With no
        // stream every cell is reset to the -1 empty marker.
        for (int s = 0; s < 8; s++) {
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 2; i++) {
                    if (dis == null) {
                        es.grid[s][j][i] = -1;
                    } else if (read) {
                        es.grid[s][j][i] = readInt(dis);
                    } else {
                        writeInt(es.grid[s][j][i], dis);
                    }
                }
            }
        }
    }

    //================================================================
    // Misc
    //================================================================

    public static void vibrate2(int ms, PlayerUnit pc) {
        if (((GameWorld)dakarState.current).soundEnabled) {
            isDirectional(pc.cursorTile);
            SharedState sa = getBuffer();
            if (sa.ready) {
                Display.getDisplay(dakarState.midlet).vibrate(ms);
                // The deadline is stored as truncated int milliseconds.
                sa.vibrateUntil = (int)System.currentTimeMillis() + ms;
            }
        }
    }

    public static void loadItems(PlayerUnit pc) {
        // currentTarget must hold at least 10 items.
        for (int i = 0; i < 10; i++) {
            pc.moveQueue[i] = (Mask)getItem(i + 0, pc.currentTarget);
        }
    }
}
