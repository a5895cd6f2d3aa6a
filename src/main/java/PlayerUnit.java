public class PlayerUnit extends Component {
    public Channel channel;
    public int currentSound;
    public ParseState trackPage;
    public Mask[] sounds = new Mask[11];
    public int requestedSound = 11;
    public ParseState soundPage;

    public PlayerUnit() {
        this.currentSound = 11;
        // The current course must already exist, since its first channel is taken here.
        this.channel = GameEngine.getAudioManager().channels[0];
        SharedState shared = GameEngine.getSharedState();
        if (!shared.ready) {
            shared.ready = true;
        }
    }

    public void onAction(int time, int delta) {
        // Once the sound page has finished loading, its sounds are taken into sounds and the unit
        // leaves the frame's scheduler.
        if (this.soundPage != null && this.soundPage.ready) {
            GameEngine.loadSounds(this);
            GameEngine.unschedule(this, GameEngine.dakarState.frame.scheduler);
        }
    }
}
