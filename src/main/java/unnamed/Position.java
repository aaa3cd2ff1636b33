/*
 * Holds a mutable integer x/y pair for the PositionBase accessors; both are 0 until setPosition is
 * called.
 */
package unnamed;

public class Position extends PositionBase
{
	private int x;
	private int y;
	
	@Override
	public int getX()
	{
		return x;
	}

	@Override
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public int getY()
	{
		return y;
	}
}
