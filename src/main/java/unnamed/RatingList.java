/*
 * Keeps text/flag/rating entries and copies them into pooled RatingRow items. Every add or change
 * re-runs onScrollChanged. That method fills the visible rows from the scroll offset and marks the
 * selected entry.
 */
package unnamed;

import java.util.ArrayList;

public class RatingList extends ScrollList {

    private ArrayList entries;

    public RatingList() {
        this.entries = new ArrayList();
    }

    public void updateEntry(int index, String text, boolean flag, int rating) {
        RatingEntry entry = (RatingEntry)this.entries.get(index);
        entry.text = text;
        entry.flag = flag;
        entry.rating = rating;
        this.onScrollChanged();
    }

    /**
     * Changes only the flag, keeps the text and rating, and refreshes the visible rows.
     */
    public void setEntryFlag(int index, boolean flag) {
        RatingEntry entry = (RatingEntry)this.entries.get(index);
        entry.flag = flag;
        this.onScrollChanged();
    }

    public void addEntry(String text, boolean flag, int rating) {
        RatingEntry entry = new RatingEntry(this);
        entry.text = text;
        entry.flag = flag;
        entry.rating = rating;
        this.entries.add(entry);
        this.onScrollChanged();
    }

    @Override
    protected int getItemCount() {
        return this.entries.size();
    }

    @Override
    protected void onScrollChanged() {
        int offset = this.getScrollOffset();
        int itemToRenderCount = this.getVisibleCount();
        int selectedIndex = this.updateOffset();

        // Row i gets entry offset + i, and its flag and rating go through setRating. offset +
        // visible count must not exceed entries.size(), or get throws.
        for(int i = 0; i < itemToRenderCount; ++i) {
            int entryIndex = offset + i;
            RatingEntry entry = (RatingEntry)this.entries.get(entryIndex);
            RatingRow item = (RatingRow) this.getItem(i);
            item.setLabel(entry.text);
            item.setRating(entry.flag, entry.rating);
            if(entryIndex == selectedIndex) {
                item.setRow(1);
            } else {
                item.setRow(0);
            }
        }

    }

    @Override
    protected Widget createItem() {
        RatingRow infoRow = new RatingRow();
        infoRow.onInputEnd();
        infoRow.setLabelHAlign(0);
        infoRow.setLabelVAlign(0);
        return infoRow;
    }
}
