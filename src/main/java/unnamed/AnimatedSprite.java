/*
 * Draws a number through DigitRenderer in a chosen glyph row and sizes the component from that
 * row's glyph table entry. Each constructor sets scale and spacing before setAnimRow, because the
 * size is computed from both. When animating, draw picks the row from the sign of moveSpeed.
 */
package unnamed;

public class AnimatedSprite extends Component {
	private int frameIndex;
	private int animRow;
	private boolean animating;
	private int moveSpeed;
	private boolean flipped;
	private int scale;
	private int spacing;
	private int mode;
	
	public AnimatedSprite(int spacing) {
		scale = 1;
		
		this.spacing = spacing;
		setAnimRow(0);
		setupSprite();
	}
	
	public AnimatedSprite(int spacing, int animRow) {
		scale = 1;
		
		this.spacing = spacing;
		setAnimRow(animRow);
		setupSprite();
	}
	
	public AnimatedSprite(int spacing, int animRow, int mode) {
		scale = 1;
		
		this.spacing = spacing;
		setAnimRow(animRow);
		this.mode = mode;
		setupSprite();
	}
	
	private void setupSprite() {
		setAlpha(255);
		active = true;
	}
	
	private void updatePosition() {
		int[] row = DigitRenderer.glyphTable[animRow];
		// Width is one scaled glyph width plus scale, times spacing, minus one trailing scale;
		// e.g. a scaled width of 8 with scale 1 and spacing 3 gives (8 + 1) * 3 - 1 = 26.
		width = (TextUtil.scaleX(row[2]) + scale) * spacing - scale;
		height = TextUtil.scaleX(row[3]);
	}
	
	public void setAnimRow(int row) {
		animRow = row;
		updatePosition();
	}
	
	@Override
	protected void draw(Graphics g) {
		if (animating) {
			if (moveSpeed > 0) {
				// The row is assigned directly here, so unlike setAnimRow this leaves width and
				// height as computed for the previous row.
				animRow = 2;
				if (flipped) {
					DigitRenderer.drawCounter(posX + 2, posY, animRow, g);
				}
			} else if (moveSpeed < 0) {
				animRow = 1;
				if (flipped) {
					DigitRenderer.drawCounter(posX + 2, posY, animRow, g);
				}
			} else {
				animRow = 0;
			}
		}
		
		int x, y;
		boolean flag;
		if (mode == 1) {
			x = posX;
			y = posY;
			flag = false;
		} else {
			// Any mode other than 1 anchors the number at the bottom-right corner (posX + width,
			// posY + height) and passes 1 as the flag; mode 1 uses the top-left corner and 0.
			x = posX + width;
			y = posY + height;
			flag = true;
		}
		
		UiImages.buttonBase.setAlpha(getAlpha());
		
		DigitRenderer.drawNumberSpaced(frameIndex + moveSpeed, x, y, animRow, scale, flag ? 1 : 0, false, g);
	}
	
	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}
	
	public int getFrameIndex() {
		return frameIndex;
	}
}
