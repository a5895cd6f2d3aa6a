/**
 * The six byte tables of page 27, filled by GameEngine.loadTables.
 */
public class ByteTable {
    // 7 per terrain type; column 1 is scaled by 50 (getScaledField).
    public byte[] values;
    // 14 per terrain or marker type.
    public byte[] terrain;
    // 4 per vehicle type, one per gear.
    public byte[] gears;
    // 12 per vehicle type; slot 9 is stored less 128 and slots 10 and 11 divided by 10.
    public byte[] stats;
    // 3 per vehicle type, one per gear 1 to 3.
    public byte[] consumption;
    // 27 per vehicle type, one per event, in units of 50.
    public byte[] eventDurations;
}
