/**
 * Base node whose tick and process hooks do nothing by default.
 */
public class Node {

    public void tick(int type, int value) { }

    public void process(int id, boolean direction, Animation snapshot) { }

}
