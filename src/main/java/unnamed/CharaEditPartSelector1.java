/*
 * Shows one 56-pixel cell of charaedit_00.tex from a 2 by 2 grid. setColumn and setRow change one
 * index and pass the stored other one to setFrame. onInputEnd must run first, because setFrame
 * measures the loaded texture.
 */
package unnamed;

public class CharaEditPartSelector1 extends SpriteWidget {

    private int column;
    private int row;

    public CharaEditPartSelector1() {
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
     * Columns 0 and 1 map to u 0 and 56, and rows 0 and 1 map to v 112 and 168; any other index
     * throws. For example, (1, 1) starts at texel (56, 168), and that is divided by the texture
     * size to give UVs.
     */
    public void setFrame(int column, int row) {
        float u = (new float[]{0.0F, 56.0F})[column];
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
