/*
 * Keeps widgets with integer ids in a fixed array of pre-allocated entries and passes render,
 * visibility and release calls to each added widget in the order added. findById returns the first
 * widget added under an id, or null.
 */
package unnamed;

public class ChildList {
    private ChildEntry[] entries;
    private int count;

    public int getCount() {
        return this.count;
    }

    /**
     * Must run before add. The array never grows, so adding past capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setCapacity(int capacity) {
        this.entries = new ChildEntry[capacity];

        for(int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = new ChildEntry(this);
        }

    }

    public void add(int id, Widget widget) {
        this.entries[this.count].id = id;
        this.entries[this.count].widget = widget;
        ++this.count;
    }

    public void render(Widget2 g) {
        for(int i = 0; i < this.count; ++i) {
            this.entries[i].widget.onFrame(g);
        }

    }

    public void setVisible(boolean v) {
        for(int i = 0; i < this.count; ++i) {
            this.entries[i].widget.setEnabled(v);
        }

    }

    /**
     * Reaches the whole capacity, so an index at or past getCount returns an unused entry with id
     * 0 and no widget.
     */
    public ChildEntry getEntry(int index) {
        return this.entries[index];
    }

    public void releaseAll() {
        for(int i = 0; i < this.count; ++i) {
            this.entries[i].widget.release();
        }

    }

    public Widget findById(int id) {
        for(int i = 0; i < this.count; ++i) {
            ChildEntry entry = this.entries[i];
            if (entry.id == id) {
                return entry.widget;
            }
        }

        return null;
    }
}
