package unnamed;

import java.util.Vector;

/**
 * An effect scene: a model made of child resources (models, textures and the animations that
 * time them) drawn together.
 */
public class ModelGroup extends Model3D {
    private final Vector<Resource3D> children = new Vector<Resource3D>();

    public int size() {
        return children.size();
    }

    public Resource3D getChild(int index) {
        return children.elementAt(index);
    }

    public void addChild(Resource3D child) {
        children.addElement(child);
    }

    /**
     * Sets the time of every child model too.
     */
    @Override
    public void setTime(int time) {
        super.setTime(time);
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) instanceof Model3D) {
                ((Model3D) children.elementAt(i)).setTime(time);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).release();
        }
        children.removeAllElements();
        super.release();
    }
}
