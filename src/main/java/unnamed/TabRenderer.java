/*
 * Draws a tab-shaped box behind a component: two cap images from an icon sheet with a filled strip
 * between them, using margins fixed in the constructor.
 */
package unnamed;

public class TabRenderer extends Placement
{
	private Bitmap2 sheet;

	public TabRenderer()
	{
		this.bounds = new int[]{TextUtil.scaleX(1), TextUtil.scaleX(3), TextUtil.scaleX(40), TextUtil.scaleX(14)};
		this.sheet = UiImages.iconSets[2][0];
	}

	@Override
	public void prepare()
	{
	}

	@Override
	public void paint(Component parent, Graphics graphics)
	{
		int width = parent.getWidth();
		int capWidth = TextUtil.scaleX(46);
		graphics.translate(parent.posX, parent.posY);
		// Width of the filled strip between the left and right tab images
		int fillWidth = width - capWidth + TextUtil.scaleX(4);
		// Very narrow components skip the strip and get only the two caps.
		if (fillWidth > 0)
		{
			graphics.setColor(Theme.getDefaultColor());
			graphics.fillRect(TextUtil.scaleX(36), 0, fillWidth, TextUtil.scaleX(13));
		}
		TextUtil.drawScaledImage(graphics, sheet, 0, 0, TextUtil.scaleX(36), TextUtil.scaleX(13), 0, 105, 36, 13, 83, 138);
		TextUtil.drawScaledImage(graphics, sheet, width - TextUtil.scaleX(10), 0, TextUtil.scaleX(10), TextUtil.scaleX(13), 37, 105, 10, 13, 83, 138);
		graphics.translate(0, 0);
	}
}
