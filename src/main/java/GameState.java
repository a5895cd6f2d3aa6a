/**
 * Holds one stage's state for the world that is the current frame. The constructor casts
 * GameEngine.dakarState.frame to GameWorld, so it must be built only while a GameWorld is the
 * frame. It starts at a 204 by 204 size, with count 3 and laneCount and ringDistance at 0. Its
 * start and end points are copied from a (0, 0) point, and the slot arrays for tables, controls
 * and points have fixed sizes.
 */
public class GameState extends Component {
    public Container bounds;
    public Layer backLayer;
    public Layer layer;
    public int mapScroll;
    public AnimationList icon;
    public byte[] cellCounts;
    /**
     * Starts as 12 rows of one null cell each, while cellGrid stays null.
     */
    public Cell[][] cells = new Cell[12][1];
    public Cell[][] cellGrid = null;
    public short[] startPoint;
    public short[] endPoint;
    public GameWorld world;
    public byte[] flags;
    public ParseState parseState;
    public ParseState pendingState;
    public ParseState lastState;
    public ParseState nextState;
    public FrameTable primaryTable;
    public FrameTable baseTable;
    public Sprite sprite;
    public byte[] edgeStyles;
    public byte[] tileHeights;
    public ToneMixer[] controls;
    public FrameTable[] tableSlots;
    public FrameTable activeTable;
    public FrameTable[] tables = new FrameTable[3];
    public int index;
    public int laneCount;
    public int height;
    public int width;
    public int ringDistance;
    public int mode;
    public int ringStart;
    public int shakeTime;
    public int[][] markerRing = null;
    public int[][] mapMarkers = null;
    public int[][] surfaceRing;
    public int count;
    public short[][] points;
    public boolean active;
    public Effect nextEffect;
    public Effect effect;
    public short[][] palette = new short[24][];

    public GameState() {
        this.world = (GameWorld) GameEngine.dakarState.frame;
        this.laneCount = 0;
        this.count = 3;
        this.ringDistance = 0;
        this.width = 204;
        this.height = 204;
        this.startPoint = GameEngine.copyPoint(GameEngine.point((short) 0, (short) 0));
        this.endPoint = GameEngine.copyPoint(GameEngine.point((short) 0, (short) 0));
        this.tableSlots = new FrameTable[12];
        this.surfaceRing = null;
        this.controls = new ToneMixer[3];
        this.points = new short[81][];
    }
}
