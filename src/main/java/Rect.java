/**
 * Every field starts at 0; frame and velocityX rely on the Java default.
 */
public class Rect {
    public int frame;
    public int x;
    public int y;
    public int velocityX;
    public int velocityY = 0;
    public int life;

    public Rect() {
        y = 0;
        x = 0;
        life = 0;
    }
}
