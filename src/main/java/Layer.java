/**
 * Text element (object kind 10). A wrapped layer breaks its text into lineCount lines starting at
 * lineStarts, each lineWidths wide; an unwrapped one is a single line. display aligns each line:
 * 0 left, 1 centred, 2 right.
 */
public class Layer extends Element {
    public ByteString text;
    public Font font;
    public int spacing;
    public boolean wrapped;
    public short lineCount;
    public short[] lineStarts;
    public short[] lineWidths;
    public short maxWidth;
    public short scrollStart;
    public int alignment;

    public void paint(SpriteRenderer renderer) {
        ByteString text = this.text;
        Font font = this.font;
        if (text == null || font == null || this.lineWidths == null || (this.wrapped && this.lineStarts == null)) {
            return;
        }
        short lineHeight = font.glyphMap[0];
        for (int line = this.scrollStart; line < this.lineCount; line++) {
            int offset = 0;
            int count = -1;
            if (this.wrapped) {
                offset = this.lineStarts[line];
                count = this.lineStarts[line + 1] - offset;
            }
            int x = this.left;
            if (this.alignment == 1) {
                x += (this.width - this.lineWidths[line]) / 2;
            } else if (this.alignment == 2) {
                x += this.width - this.lineWidths[line];
            }
            int y = this.top + (line - this.scrollStart) * lineHeight;
            if (count != 0) {
                GameEngine.drawText(renderer, text, (short) x, (short) y, offset, count, font);
            }
        }
    }
}
