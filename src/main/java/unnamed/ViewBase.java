/*
 * Base for virtual screens. Subclasses supply the width, the height and how a Scene is attached,
 * while this class stores the scale and derives the aspect ratio. DojaSystem.getUiScale reads the
 * scale.
 */
package unnamed;

public abstract class ViewBase
{
	private float scale;
	protected Scene surface;

	protected ViewBase()
	{
		setScale(1);
	}

	public void setScale(final float scale)
	{
		this.scale = scale;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void setSurface(final Scene scene);

	public final Scene getSurface()
	{
		return surface;
	}

	public float getAspectRatio()
	{
		// Uses float division, so 640x480 gives about 1.333. A zero height gives infinity or NaN
		// instead of an exception.
		return (float) getWidth() / (float) getHeight();
	}

	public float getScale()
	{
		return scale;
	}
}
