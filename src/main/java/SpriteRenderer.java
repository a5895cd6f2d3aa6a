public abstract class SpriteRenderer {
    public short originX;
    public short originY;
    public short clipY;
    public short clipHeight;
    public short clipWidth;
    public short clipX;
    public boolean unclipped;
    public int[] config;
    public short[] bounds;

    public abstract void drawSprite(short x, short y, short w, short h, boolean filled, int r, int g, int b);

    public SpriteRenderer(int[] config) {
        // Only the first three config values are kept, so the array needs at least three.
        // bounds starts as a rectangle at the origin with the given width and height.
        int[] configCopy = new int[3];
        configCopy[0] = config[0];
        configCopy[1] = config[1];
        configCopy[2] = config[2];
        this.config = configCopy;
        this.bounds = GameEngine.rect((short) 0, (short) 0, (short) config[0], (short) config[1]);
    }
}
