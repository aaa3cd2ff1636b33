/*
 * Draws a nine-patch button with a centred text label and changes its texture cell to show its
 * state. onInputEnd loads button_00.tex, sizes the nine frames and maps them to cell (2,0). Later,
 * setCell, setColumn and setRow point every frame's UVs at another 84x48 cell. The column and row
 * fields remember the current cell, so one coordinate can change while the other is kept.
 * handleInput changes the row after each input result, and render draws the panel before the
 * label.
 */
package unnamed;

public class ButtonWidget extends NinePatchPanel {
    private int column;
    private int row;
    private TextLabel2 label;
    /**
     * When true, handleInput moves the button between rows 0 and 1 as input results arrive;
     * setPressFeedback can turn this off.
     */
    private boolean pressFeedback;

    public ButtonWidget() {
        // Cell (2,0) is only recorded here. The frames get their UVs when onInputEnd calls
        // setCell, because setCell needs the loaded texture.
        this.column = 2;
        this.row = 0;
        this.label = new TextLabel2();
        this.label.setAlignH(1);
        this.label.setAlignV(1);
        this.pressFeedback = true;
    }

    @Override
    public int handleInput(EffectSlot slot) {
        int result = super.handleInput(slot);
        // While row 2 is shown, input never changes the cell. Otherwise results 1 and 3 show row
        // 0, any other nonzero result (such as 2) shows row 1, and 0 leaves the cell as it is.
        if (this.pressFeedback && result != 0 && !this.isDisabledRow()) {
            this.setRow(result == 1 || result == 3 ? 0 : 1);
        }

        return result;
    }

    @Override
    public void onInputEnd() {
        // The texture must be set before setCell below, which divides by its width and height.
        // Corner frames are 34x20, the middle column is 16 wide and the middle row 8 tall, so the
        // nine frames tile 84x48 (34+16+34 by 20+8+20).
        this.setTextureId(TextureCache.getInstance().load("button_00.tex"));
        Frame s = this.getFrame(0);
        s.size.x = 34.0F;
        s.size.y = 20.0F;
        s = this.getFrame(1);
        s.size.x = 16.0F;
        s.size.y = 20.0F;
        s = this.getFrame(2);
        s.size.x = 34.0F;
        s.size.y = 20.0F;
        s = this.getFrame(3);
        s.size.x = 34.0F;
        s.size.y = 8.0F;
        s = this.getFrame(4);
        s.size.x = 16.0F;
        s.size.y = 8.0F;
        s = this.getFrame(5);
        s.size.x = 34.0F;
        s.size.y = 8.0F;
        s = this.getFrame(6);
        s.size.x = 34.0F;
        s.size.y = 20.0F;
        s = this.getFrame(7);
        s.size.x = 16.0F;
        s.size.y = 20.0F;
        s = this.getFrame(8);
        s.size.x = 34.0F;
        s.size.y = 20.0F;
        this.setCell(2, 0);
        this.setPosition(84.0F, 48.0F);
    }

    public void setColumn(int column) {
        this.setCell(column, this.row);
    }

    // Selects one 84x48 cell of the button texture and maps the nine frames onto it.
    public void setCell(int cx, int cy) {
        // Cell indexes 0 to 2 pick a pixel offset in steps of 84 across and 48 down; any other
        // index throws ArrayIndexOutOfBoundsException.
        float[] cxf = new float[]{0.0F, 84.0F, 168.0F};
        float[] cyf = new float[]{0.0F, 48.0F, 96.0F};
        float offx = cxf[cx];
        float offy = cyf[cy];
        Texture tex = this.getTexture();
        // UVs are pixel positions times the reciprocal of the texture size; for cell (1,2), frame
        // 4 starts at pixel (34+84, 20+96) = (118, 116).
        float iw = 1.0F / (float)tex.getWidth();
        float ih = 1.0F / (float)tex.getHeight();
        Frame s = this.getFrame(0);
        s.uvOrigin.x = (0.0F + offx) * iw;
        s.uvOrigin.y = (0.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 20.0F * ih;
        s = this.getFrame(1);
        s.uvOrigin.x = (34.0F + offx) * iw;
        s.uvOrigin.y = (0.0F + offy) * ih;
        s.uvSize.x = 16.0F * iw;
        s.uvSize.y = 20.0F * ih;
        s = this.getFrame(2);
        s.uvOrigin.x = (50.0F + offx) * iw;
        s.uvOrigin.y = (0.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 20.0F * ih;
        s = this.getFrame(3);
        s.uvOrigin.x = (0.0F + offx) * iw;
        s.uvOrigin.y = (20.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 8.0F * ih;
        s = this.getFrame(4);
        s.uvOrigin.x = (34.0F + offx) * iw;
        s.uvOrigin.y = (20.0F + offy) * ih;
        s.uvSize.x = 16.0F * iw;
        s.uvSize.y = 8.0F * ih;
        s = this.getFrame(5);
        s.uvOrigin.x = (50.0F + offx) * iw;
        s.uvOrigin.y = (20.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 8.0F * ih;
        s = this.getFrame(6);
        s.uvOrigin.x = (0.0F + offx) * iw;
        s.uvOrigin.y = (28.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 20.0F * ih;
        s = this.getFrame(7);
        s.uvOrigin.x = (34.0F + offx) * iw;
        s.uvOrigin.y = (28.0F + offy) * ih;
        s.uvSize.x = 16.0F * iw;
        s.uvSize.y = 20.0F * ih;
        s = this.getFrame(8);
        s.uvOrigin.x = (50.0F + offx) * iw;
        s.uvOrigin.y = (28.0F + offy) * ih;
        s.uvSize.x = 34.0F * iw;
        s.uvSize.y = 20.0F * ih;
        this.column = cx;
        this.row = cy;
    }

    public void setLabelColor(int r, int g, int b) {
        this.label.setColor(r, g, b);
    }

    public void setLabel(String text) {
        this.label.setText(text);
    }

    @Override
    protected void render(Widget2 g) {
        super.render(g);
        this.drawContent(g);
    }

    public void setPressFeedback(boolean enabled) {
        this.pressFeedback = enabled;
    }

    @Override
    public void release() {
        this.label.clearLayout();
        super.release();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.label.setAlpha(alpha);
    }

    public void setRow(int row) {
        this.setCell(this.column, row);
    }

    protected void drawContent(Widget2 g) {
        // Label anchor inside the button: alignment 0 insets it 10 units, 1 uses the centre, and
        // any other value leaves 0. An 84x48 size with both alignments 1 gives (42, 24), and then
        // the button's position and alignment offset are added.
        float x = 0.0F;
        float y = 0.0F;
        Vec32 pos = this.getPositionRef();
        Vec2 offset = this.getOffset();
        Vec2 size = this.getSize();
        switch(this.label.getAlignH()) {
          case 0:
            x += 10.0F;
            break;
          case 1:
            x += size.x * 0.5F;
        }

        switch(this.label.getAlignV()) {
          case 0:
            y += 10.0F;
            break;
          case 1:
            y += size.y * 0.5F;
        }

        this.label.setPosition(x + (pos.x + offset.x), y + (pos.y + offset.y));
        this.label.draw(g);
    }

    public boolean isDisabledRow() {
        return this.row == 2;
    }

    protected TextLabel2 getLabel() {
        return this.label;
    }

    public void setLabelHAlign(int align) {
        this.label.setAlignH(align);
    }

    public void setLabelVAlign(int align) {
        this.label.setAlignV(align);
    }
}
