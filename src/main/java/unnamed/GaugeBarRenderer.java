/*
 * Paints a list panel with a narrow strip along its right edge, a frame around both the main area
 * and the strip, and horizontal separators between page rows, and draws a slim scrollbar inside
 * that strip. The strip width comes from bounds[3], and the separator spacing from bounds[0] and
 * bounds[1].
 */
package unnamed;

public class GaugeBarRenderer extends Placement {
	public GaugeBarRenderer() {
		bounds = new int[] {
			TextUtil.scaleX(1),
			TextUtil.scaleX(1),
			TextUtil.scaleX(1),
			TextUtil.scaleX(6),
		};
	}

	@Override
	public void prepare() {}

	@Override
	public void drawAt(int x, int y, int a, Component item, Graphics g) {
		int tx = item.posX + item.getWidth() - TextUtil.scaleX(5);
		int ty = item.posY + item.marginLeft;
		int th = item.getHeight() - item.marginLeft - item.marginTop;
		if (th > 0) {
			TextUtil.drawScrollbar(x, y, a, tx, ty, TextUtil.scaleX(4), th, g);
		}
	}

	@Override
	public void paint(Component item, Graphics g) {
		SelectionList menu = (SelectionList)item;
		
		int width = item.getWidth();
		int height = item.getHeight();
		int alpha = item.getAlpha();

		if (width > 0 && height > 0) {
			// Translate
			g.translate(item.posX, item.posY);
			
			// Fill panel
			int[] rect = bounds;
			g.setColor(Graphics.rgba(0x2C, 0x45, 0x39, alpha));
			g.fillRect(width - rect[3], 0, rect[3], height);
			
			// Draw panel frame
			g.setColor(Theme.getLightOliveWithAlpha(alpha));
			g.drawRect(0, 0, width - rect[3], height - TextUtil.scaleX(1));
			g.drawRect(width - rect[3], 0, rect[3] - 1, height - TextUtil.scaleX(1));
			
			// Draw line separators
			int pageSize = menu.getPageSize();
			// Example: with height 100, scaleX(1) equal to 1 and pageSize 4, (100-1-1+1)/4 gives
			// 24, so separators are drawn at y 24, 48 and 72.
			int yWeight = (height - rect[0] - rect[1] + TextUtil.scaleX(1)) / pageSize;
			for (int i = 1; i < pageSize; i++) {
				g.drawLine(1, i * yWeight, width - rect[3] , i * yWeight);
			}

			// Done
			g.translate(0, 0);
		}
	}
}
