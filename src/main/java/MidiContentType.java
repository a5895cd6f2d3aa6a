/**
 * Mask whose player content type is MIDI audio.
 */
public class MidiContentType extends Mask {
    public String getContentType() {
        return "audio/midi";
    }
}
