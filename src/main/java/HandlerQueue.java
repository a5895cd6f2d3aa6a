import java.util.Vector;

/**
 * Scheduler of a frame (Game.scheduler). The run loop calls onAction once per pass, and every
 * scheduled Component gets onAction with the time and the delta scaled by rate, a percentage.
 * GameEngine.schedule adds a handler; GameEngine.unschedule clears its slot and sets
 * dirty.
 */
public class HandlerQueue extends Component {
    public int rate;
    public Vector handlers;
    public boolean dirty;

    public HandlerQueue() {
        this.rate = 100;
        this.handlers = new Vector(0, 8);
    }

    public void onAction(int time, int delta) {
        int scaled = delta * this.rate / 100;
        Vector handlers = this.handlers;
        // A handler removed during the pass, itself included, only leaves a null slot, so the
        // indices stay put while ticking. One added during the pass is ticked in the same pass.
        for (int i = 0; i < handlers.size(); i++) {
            Component handler = (Component) handlers.elementAt(i);
            if (handler != null) {
                handler.onAction(time, scaled);
            }
        }
        // Slots cleared while ticking are dropped afterwards.
        if (this.dirty) {
            for (int i = handlers.size() - 1; i >= 0; i--) {
                if (handlers.elementAt(i) == null) {
                    handlers.removeElementAt(i);
                }
            }
            this.dirty = false;
        }
    }
}
