/**
 * Empty base handlers for actions and animation events, which subclasses override.
 */
public class Component
{
    public void onAction(int x, int y) {}

    public void handleEvent(int eventType, boolean forward, Animation context) {}
}
