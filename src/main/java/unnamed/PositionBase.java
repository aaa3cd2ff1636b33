package unnamed;

/**
 * An x/y position that can be read and moved.
 */
public abstract class PositionBase
{
	public abstract int getX();

	public abstract int getY();

	public abstract void setPosition(int x, int y);
}
