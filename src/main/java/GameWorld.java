/**
 * Frame holding settings and save data. Both are read from two records at startup.
 */
public class GameWorld extends Frame {
    public boolean locked;
    public boolean paused;
    public PlayerUnit player;
    public ResourcePack pack;
    public boolean soundEnabled;
    public byte[] buffer;
    public int[] values;
    public ParseState[] states = new ParseState[57];
    public boolean vibrationEnabled;
    public SaveData saveData;
    public boolean musicEnabled;
    public int selection;
    public int status;
    public boolean ended;
    public int limit;
    public byte difficulty;

    public GameWorld() {
        this.values = new int[24];
        ByteString byteString = new ByteString();
        this.pack = new ResourcePack(Engine.setBytes(Engine.toByteString("d").bytes, byteString));
        this.saveData = new SaveData();
        this.selection = -1;
        this.limit = 7;
        this.player = new PlayerUnit();
        this.musicEnabled = true;
        this.soundEnabled = true;
        this.vibrationEnabled = true;
        this.status = 2;
        this.difficulty = (byte) 1;
        boolean z = false;
        // Records are read only when both exist. Otherwise only the missing ones are written, and
        // defaults stay in use.
        if (Engine.recordExists(Engine.recordName(0))) {
            if (Engine.recordExists(Engine.recordName(1))) {
                z = true;
            }
        }
        if (z) {
            for (int i = 0; i < 2; i++) {
                ByteString byteString2 = new ByteString(Engine.recordName(i));
                if (Engine.fileExists(byteString2)) {
                    ByteStream byteStream = new ByteStream(byteString2, (byte) 0);
                    if (byteStream.valid) {
                        short s;
                        boolean z2;
                        switch (i) {
                            case 0:
                                SaveData saveData = this.saveData;
                                // Record 0 layout: two bytes, a big-endian short, three values,
                                // then the remaining save data.
                                saveData.progress = Engine.nextByte(byteStream);
                                saveData.checkpoint = Engine.nextByte(byteStream);
                                // big-endian short
                                s = (short) (((byteStream.data[byteStream.position] & 255) << 8) + (byteStream.data[byteStream.position + 1] & 255));
                                byteStream.position += 2;
                                saveData.record = s;
                                saveData.raceTime = Engine.nextValue(byteStream);
                                saveData.bestTime = Engine.nextValue(byteStream);
                                saveData.totalTime = Engine.nextValue(byteStream);
                                Engine.readSaveData(byteStream, true, saveData);
                                break;
                            case 1:
                                // Record 1 layout: difficulty byte, then music, sound and
                                // vibration flags, where non-zero means on.
                                this.difficulty = Engine.nextByte(byteStream);
                                if (Engine.nextByte(byteStream) != (byte) 0) {
                                    z2 = true;
                                } else {
                                    z2 = false;
                                }
                                this.musicEnabled = z2;
                                if (Engine.nextByte(byteStream) != (byte) 0) {
                                    z2 = true;
                                } else {
                                    z2 = false;
                                }
                                this.soundEnabled = z2;
                                if (Engine.nextByte(byteStream) != (byte) 0) {
                                    z2 = true;
                                } else {
                                    z2 = false;
                                }
                                this.vibrationEnabled = z2;
                                break;
                            default:
                                break;
                        }
                    }
                    // Closed whether or not the stream was valid.
                    Engine.closeStream(byteStream);
                }
            }
        } else {
            for (int i2 = 0; i2 < 2; i2++) {
                if (!Engine.recordExists(Engine.recordName(i2))) {
                    Engine.writeRecord(i2, this);
                }
            }
        }
        Cursor cursor = new Cursor(this, 1, 43);
        Engine.addScreen(this, cursor);
        Engine.setScreenState((byte) 2, cursor, -2);
        // Multiplying and then dividing by 100 leaves rate unchanged unless rate * 100 overflows
        // int.
        Engine.dakarState.frame.scene.rate = ((Engine.dakarState.frame.scene.rate << 0) * 100) / 100 >> 0;
    }

    public void pause() {
        super.pause();
    }

    public void close() {
        // Writes record 0 with status 0 on exit.
        this.status = 0;
        Engine.writeRecord(0, this);
    }

    public void refresh() {
        Engine.getBuffer();
        int i = this.cursorIndex != 0 ? 1 : 0;
        // The world is finished only when cursorIndex is 0.
        if (i == 0) {
            Engine.finishWorld(this);
        }
    }

    public void activate() {
    }
}
