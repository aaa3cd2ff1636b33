/*
 * Shows one 56-pixel cell of charaedit_00.tex from a 6 by 2 grid. setColumn and setRow each keep
 * the other stored index and call setFrame. onInputEnd must run before either, so that setFrame
 * has a texture to measure.
 */
package unnamed;

public class CharaEditPartSelector2 extends SpriteWidget {

    private int column;
    private int row;

    public CharaEditPartSelector2() {
        this.column = 0;
        this.row = 0;
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("charaedit_00.tex"));
        this.setFrame(0, 0);
        this.setSize(56.0F, 56.0F);
    }

    public void setColumn(int column) {
        this.setFrame(column, this.row);
    }

    /**
     * Columns 0 to 5 map to u 168 to 448 in 56-texel steps, and rows 0 and 1 map to v 0 and 56;
     * other indices throw. For example, column 4, row 1 starts at texel (392, 56).
     */
    public void setFrame(int column, int row) {
        float u = (new float[]{168.0F, 224.0F, 280.0F, 336.0F, 392.0F, 448.0F})[column];
        float v = (new float[]{0.0F, 56.0F})[row];
        Texture texture = this.getTexture();
        float uStep = 1.0F / texture.getWidth();
        float vStep = 1.0F / texture.getHeight();
        this.setBounds(u * uStep, v * vStep, uStep * 56.0F, vStep * 56.0F);
        this.column = column;
        this.row = row;
    }

    @Override
    public void release() {
        super.release();
    }

    public void setRow(int row) {
        this.setFrame(this.column, row);
    }
}
