public class ScheduledTask extends GameScreen {
    public ScheduledTask(GameWorld gameWorld, int i, int i2) {
        super(gameWorld, i, i2);
    }

    /**
     * Shows view 0 on the owner before the base task runs.
     */
    public void runTask() {
        GameEngine.showView(0, true, (View) owner);
        super.runTask();
    }
}
