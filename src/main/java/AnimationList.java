import java.util.Vector;

/**
 * Group of animations played together (object kind 9). elapsed advances by the tick delta while
 * running; each animation gets elapsed minus delay, wrapped by period when period is not 0.
 */
public class AnimationList extends Component {
    public int delay;
    public boolean running;
    public int period;
    public Vector items = new Vector();
    public boolean dirty;
    public int elapsed;

    public void onAction(int time, int delta) {
        if (this.running) {
            this.elapsed += delta;
        }
        int position = this.elapsed - this.delay;
        if (position < 0) {
            position = 0;
        }
        if (this.period != 0) {
            position %= this.period;
        }
        Vector items = this.items;
        for (int i = 0; i < items.size(); i++) {
            Animation animation = (Animation) items.elementAt(i);
            if (animation != null) {
                animation.onAction(position, delta);
            }
        }
        // Slots cleared while ticking are dropped afterwards.
        if (this.dirty) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.elementAt(i) == null) {
                    items.removeElementAt(i);
                }
            }
            this.dirty = false;
        }
    }
}
