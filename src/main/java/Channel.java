/**
 * Playback channel: the sound assigned to it and the volume (0 to 255) and looping flag applied to
 * every sound assigned later.
 */
public class Channel {
    public Mask sound;
    public short volume;
    public boolean looping;
    public boolean pending;
    public boolean paused;

    public Channel() {
        // Full volume until a caller sets another one.
        this.volume = 255;
    }
}
