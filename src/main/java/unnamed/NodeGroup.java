package unnamed;

import java.util.Vector;

/**
 * A group of scene nodes drawn under a shared transform.
 */
public class NodeGroup extends SceneNode {
    public final Matrix transform = new Matrix();
    private final Vector<GroupChild> children = new Vector<GroupChild>();

    public void addChild(GroupChild child) {
        children.addElement(child);
    }

    public int childCount() {
        return children.size();
    }

    public GroupChild getChild(int index) {
        return children.elementAt(index);
    }
}
