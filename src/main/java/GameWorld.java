/**
 * Game holding settings and save data. Both are read from two records at startup.
 */
public class GameWorld extends Game {
    public boolean locked;
    public boolean paused;
    public PlayerUnit player;
    public ColorTable pack;
    public boolean soundEnabled;
    public byte[] randomTable;
    public int[] stack;
    public ParseState[] states = new ParseState[57];
    public boolean vibrationEnabled;
    public GameState2 saveData;
    public boolean stageInfoEnabled;
    public int stackTop;
    public int parkedRecord;
    public boolean ended;
    public int limit;
    public byte language;
    public boolean loading;
    public boolean interrupted;
    public boolean stageTextsLoaded;
    public byte languageMode;
    public byte localeMode;
    public int pendingState;
    public int page;

    public GameWorld() {
        // stackTop starts at -1, one below the first of the stack's 24 slots.
        this.stack = new int[24];
        ByteString empty = new ByteString();
        this.pack = new ColorTable(GameEngine.concat(GameEngine.fromString("d").bytes, empty));
        this.saveData = new GameState2();
        this.stackTop = -1;
        this.limit = 7;
        this.player = new PlayerUnit();
        // These settings and the language stay at their defaults unless record 1 is read below.
        this.stageInfoEnabled = true;
        this.soundEnabled = true;
        this.vibrationEnabled = true;
        this.parkedRecord = 2;
        this.language = (byte) 1;
        boolean recordsExist = false;
        // Records are read only when both record stores exist. If either is missing, the else
        // branch writes only the missing ones with saveRecord(i, this). So with record 0 present
        // and record 1 absent, record 1 is saved and record 0 is not read on this start.
        if (GameEngine.recordStoreExists(GameEngine.recordName(0))) {
            if (GameEngine.recordStoreExists(GameEngine.recordName(1))) {
                recordsExist = true;
            }
        }
        if (recordsExist) {
            for (int i = 0; i < 2; i++) {
                ByteString name = new ByteString(GameEngine.recordName(i));
                if (GameEngine.recordStoreExists(name)) {
                    ByteStream byteStream = new ByteStream(name, (byte) 0);
                    // A stream that is not valid is skipped but still closed below.
                    if (byteStream.valid) {
                        short selection;
                        boolean enabled;
                        switch (i) {
                            case 0:
                                // Record 0 layout: a vehicle byte and a stage byte, a big-endian
                                // short for previousRank, three ints for the rally times, then the
                                // rest handed to transferRecords.
                                GameState2 saveData = this.saveData;
                                saveData.rallyVehicle = GameEngine.readByte(byteStream);
                                saveData.savedStage = GameEngine.readByte(byteStream);
                                // big-endian short
                                selection = (short) (((byteStream.buffer[byteStream.position] & 255) << 8) + (byteStream.buffer[byteStream.position + 1] & 255));
                                byteStream.position += 2;
                                saveData.previousRank = selection;
                                saveData.rallyTime = GameEngine.readInt(byteStream);
                                saveData.rallyFastTime = GameEngine.readInt(byteStream);
                                saveData.rallySlowTime = GameEngine.readInt(byteStream);
                                GameEngine.transferRecords(byteStream, true, saveData);
                                break;
                            case 1:
                                // Record 1 layout: language byte, then music, sound and
                                // vibration flags, where non-zero means on.
                                this.language = GameEngine.readByte(byteStream);
                                if (GameEngine.readByte(byteStream) != (byte) 0) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }
                                this.stageInfoEnabled = enabled;
                                if (GameEngine.readByte(byteStream) != (byte) 0) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }
                                this.soundEnabled = enabled;
                                if (GameEngine.readByte(byteStream) != (byte) 0) {
                                    enabled = true;
                                } else {
                                    enabled = false;
                                }
                                this.vibrationEnabled = enabled;
                                break;
                            default:
                                break;
                        }
                    }
                    GameEngine.closeStream(byteStream);
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                if (!GameEngine.recordStoreExists(GameEngine.recordName(i))) {
                    GameEngine.saveRecord(i, this);
                }
            }
        }
        // The startup screen is parented to this world before its transition starts.
        StartupScreen startup = new StartupScreen(this, 1, 43);
        GameEngine.setParent(this, startup);
        GameEngine.startTransition((byte) 2, startup, -2);
        GameEngine.dakarState.frame.scheduler.rate = (GameEngine.dakarState.frame.scheduler.rate * 100) / 100;
    }

    public void pause() {
        super.pause();
    }

    public void close() {
        // parkedRecord is reset to 0 before record 0 is written; Dakar.destroyApp reaches this at
        // most once.
        this.parkedRecord = 0;
        GameEngine.saveRecord(0, this);
    }

    public void resume() {
        GameEngine.getSharedState();
        // The pause menu is shown only when cursorIndex is 0, the value Dakar's resume event sets.
        int i = this.cursorIndex != 0 ? 1 : 0;
        if (i == 0) {
            GameEngine.showPauseMenu(this);
        }
    }

    public void activate() {
    }
}
