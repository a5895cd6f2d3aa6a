/**
 * Holds a set of numeric parameters and four Channel objects. The constructor sets length 12 and
 * rate 1500 and zeroes the rest; count stays at the int default 0.
 */
public class Settings {
    public Channel[] channels;
    public int length;
    public int pitch;
    public int volume;
    public int offset;
    public int gain;
    public int delay;
    public int count;
    public int rate;

    public Settings() {
        this.length = 12;
        this.pitch = 0;
        this.volume = 0;
        this.offset = 0;
        this.gain = 0;
        this.delay = 0;
        this.rate = 1500;
        this.channels = new Channel[4];
        for (int i = 0; i < 4; i++) {
            this.channels[i] = new Channel();
        }
    }
}
