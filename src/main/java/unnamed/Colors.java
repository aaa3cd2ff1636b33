package unnamed;

/**
 * Colour values for scripts.
 */
public class Colors
{
	/** An opaque ARGB colour from 0..255 components. */
	public static int rgb(int r, int g, int b)
	{
		return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}
}
