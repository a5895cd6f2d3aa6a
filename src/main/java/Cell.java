/**
 * Drawable image (object kind 1 is its ImageEncoder subclass). data keeps the assembled image
 * bytes when the object asked for it.
 */
public class Cell {
    public short width;
    public short height;
    public byte[] data;
}
