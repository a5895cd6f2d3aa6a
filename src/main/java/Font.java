/**
 * Bitmap font (object kind 20): glyphMap [0] line height, [1] first code, [2] code count, [3 + code
 * - first] frame index or -1; frames holds the glyphs.
 */
public class Font {
    public short[] glyphMap;
    public FrameTable frames;
}
