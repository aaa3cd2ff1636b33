/*
 * Keeps a list of name/Creature entries and copies them into the ScrollList's pooled
 * CharacterInfoRow items. Every add or update re-runs onScrollChanged. That method fills the
 * visible rows from the current scroll offset and marks the selected entry. createItem builds the
 * rows that the base class pools.
 */
package unnamed;

import java.util.ArrayList;

public class CharacterList extends ScrollList {

    private ArrayList entries;

    public CharacterList() {
        this.entries = new ArrayList();
    }

    private void updateEntry(int index, String name, Creature character) {
        CharacterListEntry entry = (CharacterListEntry)this.entries.get(index);
        entry.name = name;
        entry.character = character;
        this.onScrollChanged();
    }

    private void appendEntry(String name, Creature character) {
        CharacterListEntry entry = new CharacterListEntry(this);
        entry.name = name;
        entry.character = character;
        this.entries.add(entry);
        this.onScrollChanged();
    }

    /**
     * The name comes from character.label, so character must not be null. setEntryName stores a
     * name with no creature instead.
     */
    public void setEntry(int index, Creature character) {
        this.updateEntry(index, character.label, character);
    }

    public void setEntryName(int index, String entryName) {
        this.updateEntry(index, entryName, null);
    }

    public void addEntry(Creature character) {
        this.appendEntry(character.label, character);
    }

    public void addEntryName(String name) {
        this.appendEntry(name, null);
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

        // Row i shows entry offset + i. For example, with offset 3, 4 visible rows and selected
        // index 5, the rows show entries 3 to 6 and row 2 gets frame row 1. The entries list must
        // hold at least offset + visible count items, or get throws.
        for(int i = 0; i < itemToRenderCount; ++i) {
            int entryIndex = offset + i;
            CharacterListEntry entry = (CharacterListEntry)this.entries.get(entryIndex);
            CharacterInfoRow item = (CharacterInfoRow) this.getItem(i);
            item.setLabel(entry.name);
            item.setCharacter(entry.character);
            if(entryIndex == selectedIndex) {
                item.setRow(1);
            } else {
                item.setRow(0);
            }
        }

    }

    @Override
    protected Widget createItem() {
        CharacterInfoRow infoRow = new CharacterInfoRow();
        infoRow.onInputEnd();
        infoRow.setLabelHAlign(0);
        infoRow.setLabelVAlign(0);
        return infoRow;
    }

    /**
     * Empties the entries, then resets the selection to item 0 through the base class.
     */
    public void clearItems() {
        this.entries.clear();
        this.selectItem(0);
    }
}
