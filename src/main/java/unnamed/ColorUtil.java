package unnamed;

/**
 * Colour helpers of the scene settings.
 */
public class ColorUtil {

	/** An opaque ARGB colour from 0..255 components. */
	public static int rgb(int r, int g, int b) {
		return Colors.rgb(r, g, b);
	}
}
