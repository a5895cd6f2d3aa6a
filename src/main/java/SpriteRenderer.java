public abstract class SpriteRenderer {
    public short originX;
    public short originY;
    public short clipY;
    public short clipHeight;
    public short clipWidth;
    public short clipX;
    public boolean unclipped;
    public int[] clipRect;
    public short[] tileIndices;

    public abstract void drawSprite(short s, short s2, short s3, short s4, boolean z, int i, int i2, int i3);

    public SpriteRenderer(int[] iArr) {
        // Only the first three config values are kept, so the array needs at least three.
        // tileIndices starts as a rectangle at the origin with the given width and height.
        int[] iArr2 = new int[3];
        iArr2[0] = iArr[0];
        iArr2[1] = iArr[1];
        iArr2[2] = iArr[2];
        this.clipRect = iArr2;
        this.tileIndices = GameEngine.rect((short) 0, (short) 0, (short) iArr[0], (short) iArr[1]);
    }
}
