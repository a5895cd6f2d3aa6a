/**
 * Vibration state shared by the whole game (GameEngine.getSharedState).
 */
public class SharedState {
    public boolean ready;
    public int vibrateUntil;
}
