public class ScheduledTask extends GameScreen {
    public ScheduledTask(GameWorld gameWorld, int i, int i2) {
        super(gameWorld, i, i2);
    }

    /**
     * Loads page 0 for the world before the base setup runs.
     */
    public void reset() {
        GameEngine.getOrLoadPage(0, true, (GameWorld) world);
        super.reset();
    }
}
