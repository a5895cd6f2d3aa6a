public class GameState2
{
    public GameState2()
    {
        grid = new int[8][3][2];
        rules = new Pool();
        stats = new ByteTable();
        engine = new GameEngine(this);
        mode = 0;
        slotCount = -1;
        cursor = 3;
        selection = -1;
        speed = 1500;
        phase = 0;
        lastIndex = -1;
        level = 1;
        rival = new GameEngine(this);
        controls = new Controls(this);
        limits[0] = 1000;
        limits[1] = 1516;
        limits[2] = 1044;
        limits[3] = 1036;
        limits[4] = 4;
        limits[5] = 4;
        limits[6] = 528;
        GameEngine.fillTable(null, true, this);
    }

    public GameEngine engine;

    public int lives;

    public int score;

    public int speed;

    public boolean paused;

    public int[][][] grid;

    public Pool rules;

    public Controls controls;

    public int level;

    public boolean vibrateEnabled;

    public short[] limits = new short[7];

    public GameEngine rival;

    public boolean soundEnabled;

    public int phase;

    public int posX;

    public int cursor;

    public int lastIndex;

    public int slotCount;

    public int posY;

    public int mode;

    public int selection;

    public ByteTable stats;

    public int direction;

    public Camera camera;

    // Floor for the view top (computeViewTop), in whole units.
    public int viewOffset;

    public int spawnCount;

    // Race time so far; a retired vehicle's time starts from it.
    public int clock;
}
