/**
 * Holds the game frame's shared state. The constructor registers the frame as dakarState.frame,
 * gives focus to itself, sets up an empty HandlerQueue scheduler and a 25-entry key map, and sizes
 * itself to the screen bounds. start clears the screen, shows the frame and sets transitionMode to
 * 2. The pause, resume, close and onAction hooks do nothing here.
 */
public class Game extends Container {
    public boolean paused;
    public int repeatTime;
    public boolean active;
    public HandlerQueue scheduler;
    public TreeNode topPopup;
    public byte mode;
    public byte[] keyMap;
    public boolean busy;
    public byte lives;
    public byte level;
    public byte speed;
    public byte transitionMode;
    public Element focused;
    public byte heldKey;
    public boolean strictKeys;
    public boolean dirty;
    public int cursorIndex;
    public boolean closed;

    public Game() {
        this.lives = 0;
        this.level = 0;
        this.active = true;
        this.speed = 0;
        this.mode = 0;
        this.transitionMode = 0;
        this.keyMap = new byte[25];
        this.scheduler = new HandlerQueue();
        this.focused = this;
        // Units reach this frame and its scheduler through dakarState.frame, so that field must be
        // set before any unit is unscheduled.
        GameEngine.dakarState.frame = this;

        short[] bounds = GameEngine.screen.bounds;
        GameEngine.setBounds(bounds[0], bounds[1],
                  bounds[2], bounds[3], this);
    }

    public void onAction(int time, int delta) {
    }

    public void start() {
        GameEngine.clearScreen(this);
        GameEngine.setVisible(true, this);
        // Transition mode 2 is set only after the screen is cleared and the game is shown.
        this.transitionMode = 2;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void close() {
    }
}
