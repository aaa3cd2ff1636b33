/*
 * One reusable slot of a ChildList, pairing an integer id with a widget.
 */
package unnamed;

public class ChildEntry {
    final ChildList owner;
    public int id;
    public Widget widget;

    public ChildEntry(ChildList list) {
        this.owner = list;
        this.id = 0;
        this.widget = null;
    }
}
