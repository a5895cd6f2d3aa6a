/**
 * Holds one game's save and race state. The constructor fills in defaults, builds engine and rival
 * as GameEngine instances bound to this state, creates the controls and sets the seven stateMasks
 * values. It calls transferRecords last, after every field is assigned.
 */
public class GameState2
{
    public GameState2()
    {
        records = new int[8][3][2];
        particles = new Pool();
        tables = new ByteTable();
        engine = new GameEngine(this);
        stage = 0;
        // -1 keeps savedStage below the > 0 and > 1 tests that GameScreen applies to it.
        savedStage = -1;
        restartsLeft = 3;
        previousRank = -1;
        rivalTimer = 1500;
        raceMode = 0;
        lastIndex = -1;
        finishLevel = 1;
        rival = new GameEngine(this);
        controls = new Controls(this);
        stateMasks[0] = 1000;
        stateMasks[1] = 1516;
        stateMasks[2] = 1044;
        stateMasks[3] = 1036;
        stateMasks[4] = 4;
        stateMasks[5] = 4;
        stateMasks[6] = 528;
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

    public short[] stateMasks = new short[7];

    public GameEngine rival;

    public boolean conditionLocked;

    public int raceMode;

    public int rallyFastTime;

    public int restartsLeft;

    public int lastIndex;

    public int savedStage;

    public int rallySlowTime;

    public int stage;

    public int previousRank;

    public ByteTable tables;

    public int rallyTime;

    public Camera camera;

    // Floor for the view top (computeViewTop), in whole units.
    public int viewOffset;

    public int spawnCount;

    // Race time so far; a retired vehicle's time starts from it.
    public int clock;
}
