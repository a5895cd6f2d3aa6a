/**
 * Draws one Cell at the element's position. With neither mirrored nor tiled set, the cell is drawn
 * once at the element's size; otherwise it is repeated in tiles covering the part of the element
 * inside the renderer's clip box. load fills the element from the parsed stream, and paint does
 * nothing until a frame cell is set.
 */
public class Sprite extends Element {
    public boolean mirrored;
    public boolean tiled;
    public Cell frameData;

    public void paint(SpriteRenderer spriteRenderer) {
        Cell cell = this.frameData;
        if (cell == null) {
            return;
        }
        if (!this.mirrored && !this.tiled) {
            // Drawn from the cell's origin at the element's own width and height.
            GameEngine.drawRegion(cell, this.left, this.top, (short) 0, (short) 0, this.width, this.height, spriteRenderer);
            return;
        }
        short tileWidth = this.frameData.width;
        short tileHeight = this.frameData.height;
        short left = this.left;
        short top = this.top;
        short width = this.width;
        short height = this.height;
        // Clipping intersects the element with the renderer's clip box.
        short screenX = (short) (left + spriteRenderer.originX);
        short screenY = (short) (top + spriteRenderer.originY);
        short clipLeft = screenX;
        short clipTop = screenY;
        int clipRightLimit = spriteRenderer.clipX + spriteRenderer.clipWidth;
        int clipRight = screenX + width;
        int clipBottomLimit = spriteRenderer.clipY + spriteRenderer.clipHeight;
        int clipBottom = screenY + height;
        // Example: clipX 10, screenX 0, width 100 and a clip right edge of 80 give clipLeft 10 and
        // clipRight 80, so visibleWidth is 70.
        if (spriteRenderer.clipX > screenX) {
            clipLeft = spriteRenderer.clipX;
        }
        if (spriteRenderer.clipY > screenY) {
            clipTop = spriteRenderer.clipY;
        }
        if (clipRightLimit < clipRight) {
            clipRight = clipRightLimit;
        }
        if (clipBottomLimit < clipBottom) {
            clipBottom = clipBottomLimit;
        }
        short visibleWidth = (short) (clipRight - clipLeft);
        short visibleHeight = (short) (clipBottom - clipTop);
        // A sprite fully outside the clip box draws nothing.
        if (visibleWidth > 0 && visibleHeight > 0) {
            // tile the image over the visible part of the element
            boolean fullHeight = screenY == clipTop && (short) (screenY + height - 1) == (short) (clipTop + visibleHeight - 1);
            short lastX = (short) (clipLeft + visibleWidth - 1);
            int hiddenWidth = clipLeft - screenX;
            int skippedColumns = 0;
            // Whole tiles hidden left of the clip are skipped. With screenX 0, tileWidth 16 and 40
            // pixels hidden, 2 columns are skipped and drawing starts at x 32.
            if (hiddenWidth > 0) {
                skippedColumns = hiddenWidth / tileWidth;
            }
            int columns = 0;
            int tileX = screenX + skippedColumns * tileWidth;
            int drawY = top;
            int firstDrawX = tileX - spriteRenderer.originX;
            // Counts tiles up to the last visible x. From 32 with lastX 100, tiles start at 32,
            // 48, 64, 80 and 96, giving 5 columns.
            while (tileX <= lastX) {
                tileX += tileWidth;
                columns++;
            }
            // Clip limits in element-relative coordinates, the same frame as drawX.
            short clipStart = (short) (clipLeft - spriteRenderer.originX);
            short clipEnd = (short) (lastX - spriteRenderer.originX);
            for (int row = 0; row < height; row += tileHeight) {
                int drawX = firstDrawX;
                short rowHeight;
                // The last row is cut to the remaining height: height 40 with tileHeight 16 gives
                // rows of 16, 16 and 8.
                if (tileHeight < (rowHeight = (short) (height - row))) {
                    rowHeight = tileHeight;
                }
                short drawHeight = rowHeight;
                // Skipped columns count as drawn, so the last column ends at the element's edge.
                int drawnWidth = skippedColumns * tileWidth;
                for (int column = 0; column < columns; column++) {
                    short columnWidth;
                    // Likewise, the last column is cut to the width left over.
                    if (tileWidth < (columnWidth = (short) (width - drawnWidth))) {
                        columnWidth = tileWidth;
                    }
                    short drawWidth = columnWidth;
                    // unclipped is set only for tiles lying fully inside the clip horizontally, on
                    // an element fully visible vertically. It is reset after the loop.
                    spriteRenderer.unclipped = fullHeight && drawX >= clipStart && drawX + tileWidth < clipEnd;
                    GameEngine.drawRegion(cell, (short) drawX, (short) drawY, (short) 0, (short) 0, drawWidth, drawHeight, spriteRenderer);
                    drawX += tileWidth;
                    drawnWidth += drawWidth;
                }
                drawY += tileHeight;
            }
            spriteRenderer.unclipped = false;
        }
    }

    public void load(ParseState parseState) {
        GameEngine.readNode(parseState, this);
        this.frameData = (Cell) GameEngine.readObject((short) -21, true, false, parseState);
        // Order: base element, frame reference, mirrored flag, tiled flag, then two bytes and a
        // compact value that are read and ignored.
        this.mirrored = GameEngine.readByte(parseState.reader) != (byte) 0;
        this.tiled = GameEngine.readByte(parseState.reader) != (byte) 0;
        GameEngine.readByte(parseState.reader);
        GameEngine.readByte(parseState.reader);
        GameEngine.readShort(parseState);
    }
}
