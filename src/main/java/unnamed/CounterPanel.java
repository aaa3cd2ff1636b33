/*
 * A window panel with a centred caption and a ScrollList2 inset 25 pixels on each side. Input, the
 * visible count and added texts all go to the list. render draws the caption and places the list
 * each frame.
 */
package unnamed;

public class CounterPanel extends WindowPanel {

    private ScrollList2 counter;
    private TextLabel2 label;

    public CounterPanel() {
        this.counter = new ScrollList2();
        this.label = new TextLabel2();
        this.label.setAlignH(1);
        this.label.setAlignV(0);
    }

    @Override
    public int handleInput(EffectSlot ownerSlot) {
        return this.counter.handleInput(ownerSlot);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // This matches render's 25-pixel placement, so the list leaves equal margins on both
        // sides.
        this.counter.setSize(width - 50.0F, height - 50.0F);
    }

    public void setCount(int count) {
        this.counter.setVisibleCount(count);
    }

    public void setLabelText(String labelText) {
        this.label.setText(labelText);
    }

    @Override
    protected void render(Widget2 renderTarget) {
        super.render(renderTarget);
        Vec32 offset = this.getPositionRef();
        Vec2 bounds = this.getOffset();
        float halfWidth = this.getSize().x * 0.5F;
        this.label.setPosition(offset.x + bounds.x + halfWidth, offset.y + bounds.y + 4.0F);
        this.label.draw(renderTarget);
        this.counter.setPosition(offset.x + 25.0F, offset.y + 25.0F, offset.z);
        this.counter.draw(renderTarget);
    }

    @Override
    public void release() {
        this.label.clearLayout();
        this.counter.release();
        super.release();
    }

    /**
     * Each call appends another item instead of replacing a value, so calling it twice gives two
     * items.
     */
    public void setValueText(String value) {
        this.counter.addItem(value);
    }

    public int updateOffset() {
        return this.counter.updateOffset();
    }
}
