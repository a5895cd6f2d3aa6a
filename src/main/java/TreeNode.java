/**
 * Node with a parent link. Commands -119 to -116 are handled here; any other returns false so the
 * caller can try elsewhere.
 */
public class TreeNode extends Bounds {
    public TreeNode parent;

    public boolean handleCommand(Element element, int i, int i2) {
        Element element2;
        TreeNode treeNode;
        switch (i) {
            case -119:
                Engine.attachNode((Bounds) null, element);
                return true;
            case -118:
                Engine.activateNode(this);
                return true;
            case -117:
                // unlink every node from the given one up to this node
                element2 = element;
                // This node must be reachable from element through parent links. Each node is
                // unlinked and sent -119 with its former parent.
                while (((TreeNode) element2) != this) {
                    treeNode = ((TreeNode) element2).parent;
                    ((TreeNode) element2).parent = null;
                    Engine.dispatchEvent(element2, -119, -1, treeNode);
                    element2 = treeNode;
                }
                return true;
            case -116:
                // -116 travels up to the root. That root replaces the frame's root, the old root
                // is unlinked up to it, and the cursor resets to 0.
                if (this.parent != null) {
                    Engine.attachNode((Bounds) null, this);
                    Engine.dispatchEvent(element, i, i2, this.parent);
                } else {
                    Frame frame = Engine.dakarState.frame;
                    Engine.dispatchEvent(frame.rootNode, -117, -1, this);
                    frame.rootNode = this;
                    frame.cursorIndex = 0;
                    Engine.signal(-3);
                }
                return true;
            default:
                return false;
        }
    }
}
