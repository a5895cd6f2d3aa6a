public class GameState2
{
    public GameState2()
    {
        records = new int[8][3][2];
        particles = new Pool();
        stats = new ByteTable();
        engine = new GameEngine(this);
        stage = 0;
        savedStage = -1;
        restartsLeft = 3;
        previousRank = -1;
        rivalTimer = 1500;
        phase = 0;
        lastIndex = -1;
        finishLevel = 1;
        rival = new GameEngine(this);
        controls = new Controls(this);
        limits[0] = 1000;
        limits[1] = 1516;
        limits[2] = 1044;
        limits[3] = 1036;
        limits[4] = 4;
        limits[5] = 4;
        limits[6] = 528;
        GameEngine.transferRecords(null, true, this);
    }

    public GameEngine engine;

    public int rallyVehicle;

    public int score;

    public int rivalTimer;

    public boolean finishFixed;

    public int[][][] records;

    public Pool particles;

    public Controls controls;

    public int finishLevel;

    public boolean waterLocked;

    public short[] limits = new short[7];

    public GameEngine rival;

    public boolean conditionLocked;

    public int phase;

    public int rallyFastTime;

    public int restartsLeft;

    public int lastIndex;

    public int savedStage;

    public int rallySlowTime;

    public int stage;

    public int previousRank;

    public ByteTable stats;

    public int rallyTime;

    public Camera camera;

    // Floor for the view top (computeViewTop), in whole units.
    public int viewOffset;

    public int spawnCount;

    // Race time so far; a retired vehicle's time starts from it.
    public int clock;
}
