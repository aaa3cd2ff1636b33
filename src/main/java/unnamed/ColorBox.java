package unnamed;

/**
 * A colour that scripts create once and change later; whoever holds the box sees the change.
 */
public class ColorBox
{
	public int color;

	public ColorBox(int color)
	{
		this.color = color;
	}
}
