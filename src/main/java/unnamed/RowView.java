package unnamed;

/**
 * One list row of cells laid out side by side; gaps may be null for none.
 */
public class RowView extends LinearLayout2 {
    public RowView(Object[] cells, int[] gaps) {
        super(cells, gaps == null ? new int[0] : gaps);
    }

    public Object getChild(int index) {
        return this.getItem(index);
    }
}
