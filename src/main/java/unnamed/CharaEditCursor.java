/*
 * Draws a 56-by-56 cell of one texture as a cursor, picking the cell by column 0–2 and row 0–1.
 * moveToColumn and moveToRow keep the other coordinate, and init must run before setCursor because
 * the texture size sets the UV scale.
 */
package unnamed;

public class CharaEditCursor extends SpriteWidget {
	private int cursorCol;
	private int cursorRow;

	public CharaEditCursor() {
		this.cursorCol = 0;
		this.cursorRow = 0;
	}

	@Override
	public void init() {
		this.setTexture(TextureCache.getInstance().load("charaedit_00.tex"));
		this.setCursor(0, 0);
		this.setSize(56.0f, 56.0f);
	}

	public void moveToColumn(int column) {
		this.setCursor(column, this.cursorRow);
	}

	public void setCursor(int column, int row) {
		// On a 224-pixel-wide texture, column 2 gives u offset 112/224 = 0.5. A column or row
		// outside these tables throws.
		float tx = new float[] { 0.0f, 56.0f, 112.0f}[column];
		float ty = new float[] { 0.0f, 56.0f}[row];
		Texture texture = this.getTexture();
		float u = 1.0f / texture.getWidth();
		float v = 1.0f / texture.getHeight();
		this.setBounds(tx * u, ty * v, u * 56.0f, v * 56.0f);
		this.cursorCol = column;
		this.cursorRow = row;
	}

	@Override
	public void release() {
		super.release();
	}

	public void moveToRow(int row) {
		this.setCursor(this.cursorCol, row);
	}
}
