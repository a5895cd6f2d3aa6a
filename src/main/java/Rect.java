/**
 * Every field starts at 0; depth and top rely on the Java default.
 */
public class Rect {
    public int depth;
    public int width;
    public int padding;
    public int top;
    public int height = 0;
    public int left;

    public Rect() {
        padding = 0;
        width = 0;
        left = 0;
    }
}
