public class ScheduledTask extends GameScreen {
    public ScheduledTask(GameWorld gameWorld, int screenKind, int pageIndex) {
        super(gameWorld, screenKind, pageIndex);
    }

    /**
     * Loads page 0 for the world before the base setup runs.
     */
    public void reset() {
        GameEngine.getOrLoadPage(0, true, world);
        super.reset();
    }
}
