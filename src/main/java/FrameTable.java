/**
 * Sprite sheet (object kind 3): data holds 8 shorts per frame (source x, y, w, h, draw offset x,
 * y, extent w, h) over one image.
 */
public class FrameTable {
    public short[] data;
    public Cell image;
}
