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
        this.cursorTile = GameEngine.getAudioManager().channels[0];
        SharedState shared = GameEngine.getSharedState();
        if (!shared.ready) {
            shared.ready = true;
        }
    }

    public void onAction(int time, int delta) {
        // Once the target has finished loading, its sounds are taken into moveQueue and the unit
        // leaves the frame's scheduler.
        if (this.currentTarget != null && this.currentTarget.ready) {
            GameEngine.loadItems(this);
            GameEngine.removeAnimation(this, GameEngine.dakarState.frame.store);
        }
    }
}
