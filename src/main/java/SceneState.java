/*
 * Holds shared scene references and an entries Vector that starts empty and grows 32 slots at a
 * time.
 */
import java.util.Vector;

public class SceneState {
    public Vector entries;
    public AudioPlayerListener audioManager;
    public SharedState sharedState;
    public int seed;
    public Dakar midlet;
    public Game frame;

    public SceneState() {
        this.entries = new Vector(0, 32);
    }
}
