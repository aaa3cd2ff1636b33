/*
 * Shows one 56-pixel cell of charaedit_00.tex from a 6 by 2 grid, starting at column 3. The
 * constructor and onInputEnd both use (3, 0), so the stored indices match the cell first shown.
 * setColumn and setRow route through setFrame.
 */
package unnamed;

public class CharaEditPartSelector3 extends SpriteWidget {

    private int column;
    private int row;

    public CharaEditPartSelector3() {
        this.column = 3;
        this.row = 0;
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("charaedit_00.tex"));
        this.setFrame(3, 0);
        this.setSize(56.0F, 56.0F);
    }

    public void setColumn(int column) {
        this.setFrame(column, this.row);
    }

    /**
     * Columns 0 to 5 map to u 112 to 392 in 56-texel steps, and rows 0 and 1 map to v 112 and 168.
     * The default column 3 gives u 280; out-of-range indices throw.
     */
    public void setFrame(int column, int row) {
        float u = (new float[]{112.0F, 168.0F, 224.0F, 280.0F, 336.0F, 392.0F})[column];
        float v = (new float[]{112.0F, 168.0F})[row];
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
