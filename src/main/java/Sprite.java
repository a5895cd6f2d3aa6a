public class Sprite extends Element {
    public boolean mirrored;
    public boolean tiled;
    public Cell frameData;

    /**
     * Draws the image once when neither flag is set; otherwise tiles it across the visible part.
     */
    public void paint(SpriteRenderer spriteRenderer) {
        Cell cell = this.frameData;
        if (cell == null) {
            return;
        }
        if (!this.mirrored && !this.tiled) {
            GameEngine.drawImageClipped(cell, this.left, this.top, (short) 0, (short) 0, this.width, this.height, spriteRenderer);
            return;
        }
        short tileWidth = this.frameData.tileWidth;
        short tileHeight = this.frameData.tileHeight;
        short left = this.left;
        short top = this.top;
        short width = this.width;
        short height = this.height;
        // Clipping intersects the element with the renderer's box: horizontally from tileCount
        // across stepX, vertically from dstY across srcY.
        short screenX = (short) (left + spriteRenderer.dstX);
        short screenY = (short) (top + spriteRenderer.srcX);
        short clipLeft = screenX;
        short clipTop = screenY;
        int clipRightLimit = spriteRenderer.tileCount + spriteRenderer.stepX;
        int clipRight = screenX + width;
        int clipBottomLimit = spriteRenderer.dstY + spriteRenderer.srcY;
        int clipBottom = screenY + height;
        if (spriteRenderer.tileCount > screenX) {
            clipLeft = spriteRenderer.tileCount;
        }
        if (spriteRenderer.dstY > screenY) {
            clipTop = spriteRenderer.dstY;
        }
        if (clipRightLimit < clipRight) {
            clipRight = clipRightLimit;
        }
        if (clipBottomLimit < clipBottom) {
            clipBottom = clipBottomLimit;
        }
        short visibleWidth = (short) (clipRight - clipLeft);
        short visibleHeight = (short) (clipBottom - clipTop);
        // Nothing is drawn when the intersection is empty.
        if (visibleWidth > 0 && visibleHeight > 0) {
            // tile the image over the visible part of the element
            boolean fullHeight = screenY == clipTop && (short) (screenY + height - 1) == (short) (clipTop + visibleHeight - 1);
            short lastX = (short) (clipLeft + visibleWidth - 1);
            int hiddenWidth = clipLeft - screenX;
            int skippedColumns = 0;
            if (hiddenWidth > 0) {
                // Skips whole columns left of the clip. With tileWidth 16 and 40 pixels hidden, 2
                // columns are skipped and drawing starts 32 pixels in.
                skippedColumns = hiddenWidth / tileWidth;
            }
            int columns = 0;
            int tileX = screenX + skippedColumns * tileWidth;
            int drawY = top;
            int firstDrawX = tileX - spriteRenderer.dstX;
            // Counts columns until past lastX. Starting at 0 with lastX 49 and tileWidth 16,
            // columns start at 0, 16, 32 and 48, giving 4.
            while (tileX <= lastX) {
                tileX += tileWidth;
                columns++;
            }
            short clipStart = (short) (clipLeft - spriteRenderer.dstX);
            short clipEnd = (short) (lastX - spriteRenderer.dstX);
            // tileWidth and tileHeight must be above 0. Otherwise this loop never ends and the
            // column division fails. The last row is shortened to the height left.
            for (int row = 0; row < height; row += tileHeight) {
                int drawX = firstDrawX;
                short rowHeight;
                if (tileHeight < (rowHeight = (short) (height - row))) {
                    rowHeight = tileHeight;
                }
                short drawHeight = rowHeight;
                int drawnWidth = 0;
                for (int column = 0; column < columns; column++) {
                    short columnWidth;
                    if (tileWidth < (columnWidth = (short) (width - drawnWidth))) {
                        columnWidth = tileWidth;
                    }
                    short drawWidth = columnWidth;
                    // flipped is set only for tiles lying fully inside the clip horizontally, on
                    // an element fully visible vertically. It is reset after the loop.
                    spriteRenderer.flipped = fullHeight && drawX >= clipStart && drawX + tileWidth < clipEnd;
                    GameEngine.drawImageClipped(cell, (short) drawX, (short) drawY, (short) 0, (short) 0, drawWidth, drawHeight, spriteRenderer);
                    drawX += tileWidth;
                    drawnWidth += drawWidth;
                }
                drawY += tileHeight;
            }
            spriteRenderer.flipped = false;
        }
    }

    public void load(ParseState parseState) {
        GameEngine.loadElement(parseState, this);
        this.frameData = (Cell) GameEngine.resolveReference((short) -21, true, false, parseState);
        // Order: base element, frame reference, mirrored flag, tiled flag, then two bytes that are
        // read and ignored.
        this.mirrored = GameEngine.readByte(parseState.input) != (byte) 0;
        this.tiled = GameEngine.readByte(parseState.input) != (byte) 0;
        GameEngine.readByte(parseState.input);
        GameEngine.readByte(parseState.input);
        GameEngine.finishLoad(parseState);
    }
}
