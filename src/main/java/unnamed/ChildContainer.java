/*
 * Holds a list of child objects for a widget and turns input into actions: confirm, key 22, scroll
 * and cancel each fire an action code, and then every Component child is activated. Drawing runs
 * the optional painter first and then renders Component children, but only while the widget state
 * is 0. Children that are not Components are stored but never drawn or activated.
 */
package unnamed;

import java.util.Vector;

public class ChildContainer extends ActionWidget {
    private Vector children = new Vector();
    boolean active = true;
    int selected = 0;
    int pageCount = 0;
    int pageIndex = 0;

    public void addChild(Object child) {
        this.children.addElement(child);
    }

    @Override
    protected void draw(Graphics g) {
        paintChildren(g);
    }

    @Override
    protected void refreshState() {
        if (InputState.instance.isActionPressed()) {
            fireAction(8, 0);
        } else if (InputState.instance.isKeyPressed(22)) {
            fireAction(9, 0);
        }
        // Horizontal scroll takes precedence over vertical; both are reported as action 12 with
        // the scroll amount as its argument.
        if (InputState.instance.getScrollX() != 0) {
            fireAction(12, InputState.instance.getScrollX());
        } else if (InputState.instance.getScrollY() != 0) {
            fireAction(12, InputState.instance.getScrollY());
        }
        if (InputState.instance.isCancelPressed()) {
            fireAction(1, 0);
        }
        for (int i = 0; i < this.children.size(); i++) {
            Object child = this.children.elementAt(i);
            if (child instanceof Component) {
                ((Component) child).activate();
            }
        }
    }

    public void paintChildren(Graphics g) {
        if (this.painter != null) {
            this.painter.paint(this, g);
        }
        if (getState() == 0) {
            for (int i = 0; i < this.children.size(); i++) {
                Object child = this.children.elementAt(i);
                if (child instanceof Component) {
                    ((Component) child).render(g);
                }
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
    }
}
