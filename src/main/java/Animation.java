/**
 * Drives one property channel of a target (see Element.handleEvent): values[0..3] carry the
 * channel values in 16.16, values[4..7] the target's base values read back before the first
 * apply, and values[8..11] the last applied values. With offsetMode set, the values are added
 * to the base. started and applied are cleared whenever the animation is bound again.
 */
public class Animation extends Component {
    public Component target;
    public int property;
    public int[] values = new int[12];
    public int offsetMode;
    public int started;
    public int applied;
}
