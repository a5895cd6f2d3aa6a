/**
 * Input state of a race session; GameEngine.resetControls clears it before each race.
 */
public class Controls {
    public GameState2 session;
    // Action held at the start of a race, 0 when none.
    public int state;

    public Controls(GameState2 session) {
        this.session = session;
    }
}
