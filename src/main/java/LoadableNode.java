/**
 * After the base load, reads a target element, then three flag bytes for enabled, selected and
 * pressed, then item kind and command bytes. getSelf returns the target only while enabled is set
 * and the target is non-null. Events -122 to -120 with parameter byte 17 set pressed, false for
 * -122 and true otherwise, and are consumed.
 */
public class LoadableNode extends Container {
    public boolean selected;
    public Element loadedTarget;
    public boolean enabled;
    public byte command;
    public byte itemKind;
    public boolean pressed;

    public void load(ParseState parseState) {
        super.load(parseState);
        this.loadedTarget = (Element) GameEngine.readObject((short) -57, true, false, parseState);
        byte flagByte = GameEngine.readByte(parseState.reader);
        this.enabled = flagByte != (byte) 0;
        flagByte = GameEngine.readByte(parseState.reader);
        this.selected = flagByte != (byte) 0;
        flagByte = GameEngine.readByte(parseState.reader);
        this.pressed = flagByte != (byte) 0;
        this.itemKind = GameEngine.readByte(parseState.reader);
        this.command = GameEngine.readByte(parseState.reader);
    }

    public Element getSelf() {
        if (this.enabled && this.loadedTarget != null) {
            return this.loadedTarget;
        }
        return this;
    }

    public boolean handleCommand(Element element, int type, int param) {
        // Casting param to byte compares only its low 8 bits, so 273 also matches 17.
        if (type >= -122 && type <= -120 && ((byte) param) == (byte) 17) {
            boolean enabled = type != -122;
            GameEngine.setPressed(enabled, this);
            return true;
        }
        return super.handleCommand(element, type, param);
    }
}
