public class Game extends Container {
    public boolean paused;
    public int timer;
    public boolean ready;
    public HandlerQueue store;
    public Handler handler;
    public byte mode;
    public byte[] buffer;
    public boolean busy;
    public byte lives;
    public byte level;
    public byte speed;
    public byte stage;
    public Element root;

    /**
     * The game registers itself as the scene owner and as focus root, and covers the whole screen.
     */
    public Game() {
        this.lives = 0;
        this.level = 0;
        this.ready = true;
        this.speed = 0;
        this.mode = 0;
        this.stage = 0;
        this.buffer = new byte[25];
        this.store = new HandlerQueue();
        this.root = this;
        GameEngine.scene.owner = this;

        short[] bounds = GameEngine.screen.bounds;
        GameEngine.setBounds(bounds[0], bounds[1],
                  bounds[2], bounds[3], this);
    }

    public void tick(int delta, int count) {
    }

    public void start() {
        GameEngine.clearScreen(this);
        GameEngine.setVisible(true, this);
        // Stage 2 is set only after the screen is cleared and the game is shown.
        this.stage = 2;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }
}
