/*
 * Decorates a list item with a framed panel, a vertical bar image along its right edge and
 * optional gap panels above and below. The two-argument constructor builds gap sprites sized to
 * the larger gap, and prepare disposes them. paint draws everything from the item's position and
 * size, and drawAt adds a scrollbar inside the bar.
 */
package unnamed;

public class ScrollBar extends Placement {

	private Bitmap2 thumbTop = null;
	private Bitmap2 thumbBottom = null;
	
	private final int colorLight = Graphics.rgb(64, 128, 96);
	private final int colorDark = Graphics.rgb(24, 32, 64);
	
	private final int margin = TextUtil.scaleX(10);
	
	private Bitmap2 brush = UiImages.smallIcon;
	private int topGap;
	private int bottomGap;
	/** The scroll position a script sets and reads back. */
	private int position;

	/**
	 * Default bounds, with no gaps and no gap sprites.
	 */
	public ScrollBar() {
		bounds = new int[] {
			TextUtil.scaleX(5),
			TextUtil.scaleX(4),
			TextUtil.scaleX(12),
			TextUtil.scaleX(16),
		};
	}
	
	public ScrollBar(int topGap, int bottomGap) {
		this();
		
		this.topGap = topGap;
		this.bottomGap = bottomGap;

		// Create the gap panel sprites
		int yWeight;
		// The sprites are sized to the larger of the two gaps; if both gaps are zero no sprites
		// are made and thumbTop and thumbBottom stay null.
		if (topGap >= bottomGap) yWeight = topGap;
		else yWeight = bottomGap;
		if (yWeight > 0) {
			thumbBottom = TextUtil.createSprite(yWeight, 64, 128, 96, 24, 32, 64);
			thumbTop = TextUtil.createSprite(yWeight, 39, 91, 94, 20, 30, 55);
			thumbTop.setAlpha(192);
		}
	}
	
	@Override
	public void prepare() {
		if (thumbTop != null) {
			thumbTop.dispose();
			thumbTop = null;
		}
		if (thumbBottom != null) {
			thumbBottom.dispose();
			thumbBottom = null;
		}
		GameLoop.runGc();
	}

	@Override
	public void drawAt(int x, int y, int a, Component item, Graphics g) {
		// Below 37 pixels no scrollbar is drawn: with 17 reserved at the top and 17 at the bottom,
		// a height of 37 leaves a track of 3.
		if (item.getHeight() >= 37) {
			int tx = item.posX + item.getWidth() - TextUtil.scaleX(9);
			int ty = item.posY + 17;
			int th = item.getHeight() - 17 - 17;
			if (th > 0) {
				TextUtil.drawScrollbar(x, y, a, tx, ty, TextUtil.scaleX(7), th, g);
			}
		}
	}

	@Override
	public void paint(Component item, Graphics g) {
		int x = item.posX;
		int y = item.posY;
		int width = item.getWidth();
		int height = item.getHeight();

		if (width > 0 && height > 0) {
			// Fill panel
			g.setColor(item.getPackedColor());
			g.fillRect(x + 2, y + 2, width - 13, height - 4);

			// Draw frame
			g.setColor(Graphics.rgb(31, 58, 74));
			g.drawLine(x, y, x + width - TextUtil.scaleX(11), y);
			g.setColor(Graphics.rgb(25, 47, 62));
			g.drawLine(x, y + 1, x + width - TextUtil.scaleX(11), y + 1);
			g.setColor(Graphics.rgb(31, 58, 74));
			g.drawLine(x, y + height - 2, x + width - TextUtil.scaleX(11), y + height - 2);
			g.setColor(Graphics.rgb(23, 38, 56));
			g.drawLine(x, y + height - 1, x + width - TextUtil.scaleX(11), y + height - 1);

			g.setColor(Graphics.rgb(30, 57, 74));
			g.drawLine(x, TextUtil.scaleX(2) + y, x, y + height - TextUtil.scaleX(3));
			g.setColor(Graphics.rgb(21, 40, 52));
			g.drawLine(x + 1, TextUtil.scaleX(2) + y, x + 1, y + height - TextUtil.scaleX(3));

			// Draw bottom, top and middle parts of the bar
			int h = (height >> 1) + (height % 2 == 0 ? 0 : 1);
			if (20 <= h) h = 20;

			brush.setAlpha(0xFF);
			TextUtil.drawScaledImage(g, brush, x + width - TextUtil.scaleX(11), y + height - h, TextUtil.scaleX(11), h, 0, 20 - h + 20, 11, h, 11, 40);
			TextUtil.drawScaledImage(g, brush, x + width - TextUtil.scaleX(11), y, TextUtil.scaleX(11), h, 0, 0, 11, h, 11, 40);

			int rem = height - 40;
			if (rem > 0) {
				TextUtil.drawScaledImage(g, brush, x + width - TextUtil.scaleX(11), y + 20, TextUtil.scaleX(11), rem, 0, 20, 11, 1, 11, 40);
			}
			
			// Draw gap panels above and below
			if (width > margin) {
				if (topGap > 0) {
					BurstRenderer.drawPanelFrame(x, y - topGap, width - margin, topGap, colorLight, colorDark, thumbTop, thumbBottom, g);
				}
				if (bottomGap > 0) {
					BurstRenderer.drawPanelFrame(x, y + height, width - margin, bottomGap, colorLight, colorDark, thumbTop, thumbBottom, g);
				}
			}
		}
	}
	
	public int getTopGap() {
		return topGap;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * The bounds as left, top, right, bottom.
	 */
	public int[] getInsets() {
		return getBounds();
	}
}
