/*
 * A window panel with a centred header label and a CharacterList inset 25 pixels on each side.
 * Input goes only to the list, and most setters forward straight to it. render draws the window,
 * then the header, then places and draws the list each frame.
 */
package unnamed;

public class CharacterListPanel extends WindowPanel {

    private CharacterList list;
    private TextLabel2 header;

    public CharacterListPanel() {
        this.list = new CharacterList();
        this.header = new TextLabel2();
        this.header.setAlignH(1);
        this.header.setAlignV(0);
    }

    @Override
    public int handleInput(EffectSlot ownerSlot) {
        return this.list.handleInput(ownerSlot);
    }

    @Override
    public void setSize(float width, float height) {
        // The list is 50 pixels smaller in each dimension, and render puts it 25 pixels in from
        // the panel's position. For example, a 300 by 200 panel holds a 250 by 150 list with equal
        // margins.
        super.setSize(width, height);
        this.list.setSize(width - 50.0F, height - 50.0F);
    }

    /**
     * Forwards count to the list's setVisibleCount, so it sets how many rows show. The selection
     * itself is set through setScrollPosition.
     */
    public void setSelectedIndex(int count) {
        this.list.setVisibleCount(count);
    }

    public void setEntry(int index, Creature character) {
        this.list.setEntry(index, character);
    }

    public void setEntryName(int index, String entryName) {
        this.list.setEntryName(index, entryName);
    }

    public void addEntry(Creature character) {
        this.list.addEntry(character);
    }

    public void setHeaderText(String headerString) {
        this.header.setText(headerString);
    }

    @Override
    protected void render(Widget2 renderTarget) {
        super.render(renderTarget);
        Vec32 position = this.getPositionRef();
        Vec2 size = this.getOffset();
        TextLabel2 headerRef;
        headerRef = this.header;
        float halfWidth = this.getSize().x * 0.5F;
        // The header is centred on half the panel width and sits 4 pixels below the top, shifted
        // by getOffset.
        headerRef.setPosition(position.x + size.x + halfWidth, position.y + size.y + 4.0F);
        headerRef.draw(renderTarget);
        this.list.setPosition(position.x + 25.0F, position.y + 25.0F, position.z);
        this.list.draw(renderTarget);
    }

    @Override
    public void release() {
        // Frees the header layout and the list before the window's own resources.
        this.header.clearLayout();
        this.list.release();
        super.release();
    }

    public void setScrollPosition(int index) {
        this.list.selectItem(index);
    }

    public void addEntryName(String name) {
        this.list.addEntryName(name);
    }

    public int updateOffset() {
        return this.list.updateOffset();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.list.setAlpha(alpha);
        this.header.setAlpha(alpha);
    }

    /**
     * Empties the list's entries and resets its selection to 0.
     */
    public void clearEntries() {
        this.list.clearItems();
    }
}
