/*
 * Button sprite whose 40x40 texture cell is picked by a column and a row; ChoicePanel sets the
 * column once and changes the row on input.
 */
package unnamed;

public class PlusMinusButton extends SpriteWidget {
	
	private int column, row;
	
	public PlusMinusButton() {
		super();
		column = 0;
		row    = 0;
	}
	
	@Override
	public void init() {
		TextureCache cache = TextureCache.getInstance();
		
		setTextureId(cache.load("button_plusminus.tex"));
		
		setFrame(0, 0);
		setPosition(40, 40);
	}
	
	public void setColumn(int index) {
		setFrame(index, row);
	}

	public void setFrame(int column, int row) {
		// Pixel origin of the cell: column 0 is at x 40 and column 1 at x 0, while rows 0, 1 and 2
		// are at y 40, 80 and 0. So setFrame(1, 1) reads the cell at (0, 80).
		final float[] ox = new float[] { 40, 0 };
		final float[] oy = new float[] { 40, 80, 0 };
		
		float offsetX = ox[column],
			  offsetY = oy[row];
		
		Texture tex = getTexture();
		float scaleX = 1.0F / tex.getWidth(), 
			  scaleY = 1.0F / tex.getHeight();
		
		setBounds(
				offsetX * scaleX,	offsetY * scaleY,
				40 * scaleX,	40 * scaleY
				);
		
		this.column = column;
		this.row    = row;
	}
	
	@Override
	public void release() {
		super.release();
	}

	public void setRow(int row) {
		setFrame(column, row);
	}
	
	/**
	 * Checks whether the button currently shows its third frame row.
	 * 
	 * @return True if the row is 2, false otherwise.
	 */
	public boolean updateOffset() {
		switch (row) {
		case 2: return true;
		default:
			return false;
		}
	}
}
