/*
 * Frame that paints each part of its area with one ZellBackground, moved, sized and faded to the
 * requested rectangle; prepare releases that background before the base preparation runs.
 */
package unnamed;

public class ItemSlot2 extends EquipFrame
{
	private ZellBackground background;

	public ItemSlot2(Component component, int rank)
	{
		super(component, rank);

		background = new ZellBackground();
		background.init();
	}

	@Override
	public void prepare()
	{
		background.release();
		background = null;

		super.prepare();
	}

	@Override
	protected void drawPart(Graphics sb, int x, int y, int width, int height, int alpha)
	{
		background.setPosition(x, y, 0);
		background.setSize(width, height);
		background.setAlpha(alpha);
		background.draw(sb);
	}
}
