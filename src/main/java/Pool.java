/**
 * The 12 particle slots of a race and the timers of the ground emitters that fill them.
 */
public class Pool {
    public Rect[] slots;
    // Speed gap built up for the splash spray; a spray is thrown when it passes 5120.
    public int splash;
    // Terrain under the vehicle when the side puffs were last timed.
    public int terrain;
    public int leftDelay;
    public int rightDelay;
    public int leftTimer;
    public int rightTimer;
    public int smokeTimer;
    public int smokeDelay;

    public Pool() {
        slots = new Rect[12];
        for (int i = 0; i < 12; i++) {
            slots[i] = new Rect();
        }
    }
}
