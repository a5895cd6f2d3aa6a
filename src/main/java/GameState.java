public class GameState extends Component {
    public Container bounds;
    public Layer backLayer;
    public Layer layer;
    public int kind;
    public AnimationList icon;
    public byte[] data;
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
    public byte[] values;
    public byte[] tileBytes;
    public ToneMixer[] controls;
    public FrameTable[] tableSlots;
    public FrameTable activeTable;
    public FrameTable[] tables = new FrameTable[3];
    public int index;
    public int position;
    public int height;
    public int width;
    public int offset;
    public int mode;
    public int step;
    public int total;
    public int[][] matrix = null;
    public int[][] tileMap = null;
    public int[][] grid;
    public int count;
    public short[][] points;
    public boolean active;
    public Effect nextEffect;
    public Effect effect;
    public short[][] shortTables = new short[24][];

    /**
     * The current frame must be a GameWorld when this is built. Size is fixed at 204 by 204, both
     * points start at the origin, and the arrays have fixed lengths 12, 3, 81 and 24.
     */
    public GameState() {
        this.world = (GameWorld) GameEngine.dakarState.frame;
        this.position = 0;
        this.count = 3;
        this.offset = 0;
        this.width = 204;
        this.height = 204;
        this.startPoint = GameEngine.copyPoint(GameEngine.point((short) 0, (short) 0));
        this.endPoint = GameEngine.copyPoint(GameEngine.point((short) 0, (short) 0));
        this.tableSlots = new FrameTable[12];
        this.grid = null;
        this.controls = new ToneMixer[3];
        this.points = new short[81][];
    }
}
