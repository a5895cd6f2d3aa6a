public class PlayerUnit extends Component {
    public Channel cursorTile;
    public int maxHealth;
    public ParseState target;
    public Mask[] moveQueue = new Mask[11];
    public int queueLimit = 11;
    public ParseState currentTarget;

    public PlayerUnit() {
        this.maxHealth = 11;
        // The current course must already exist, since its first channel is taken here.
        this.cursorTile = GameEngine.getCurrentCourse().channels[0];
        SharedState byteBuffer = GameEngine.getBuffer();
        if (!byteBuffer.ready) {
            byteBuffer.ready = true;
        }
    }

    public void onAction(int i, int i2) {
        // Once the target has finished loading, the unit is released and added back into the
        // current scene.
        if (this.currentTarget != null && this.currentTarget.loaded) {
            GameEngine.releaseUnit(this);
            GameEngine.addToScene(this, GameEngine.dakarState.frame.scene);
        }
    }
}
