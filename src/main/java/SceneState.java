import java.util.Vector;

public class SceneState {
    public Vector list;
    public Game head;
    public Module tail;
    public int count;
    public Dakar cursor;
    public Game owner;

    public SceneState() {
        // Starts with zero capacity and grows by 32 elements at a time.
        this.list = new Vector(0, 32);
    }
}
