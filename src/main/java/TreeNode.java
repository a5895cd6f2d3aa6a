/**
 * Node linked to an earlier node through previous; it handles four tree events and returns false
 * for any other. -119 detaches the given element, and -118 finishes a transition on this node.
 * -117 unlinks the chain from the given node up to this one. -116 climbs previous links to a node
 * without one, which becomes the frame's top popup.
 */
public class TreeNode extends Container {
    public TreeNode previous;

    public boolean handleCommand(Element element, int type, int param) {
        Element current;
        TreeNode formerParent;
        switch (type) {
            case -119:
                GameEngine.setParent((Container) null, element);
                return true;
            case -118:
                GameEngine.finishTransition(this);
                return true;
            case -117:
                // unlink every node from the given one up to this node
                current = element;
                // The given element must be a TreeNode whose previous chain reaches this node.
                while (((TreeNode) current) != this) {
                    formerParent = ((TreeNode) current).previous;
                    ((TreeNode) current).previous = null;
                    GameEngine.dispatchEvent(current, -119, -1, formerParent);
                    current = formerParent;
                }
                return true;
            case -116:
                if (this.previous != null) {
                    GameEngine.setParent((Container) null, this);
                    GameEngine.dispatchEvent(element, type, param, this.previous);
                } else {
                    Game frame = GameEngine.dakarState.frame;
                    GameEngine.dispatchEvent(frame.topPopup, -117, -1, this);
                    frame.topPopup = this;
                    frame.cursorIndex = 0;
                    GameEngine.closePopup(-3);
                }
                return true;
            default:
                return false;
        }
    }
}
