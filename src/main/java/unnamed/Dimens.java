package unnamed;

/**
 * The scaling, text and drawing helpers under the name the script and gacha screens use; see
 * TextUtil.
 */
public class Dimens extends TextUtil {
	public static int scale(int v) {
		return scaleX(v);
	}

	/** Sets the labels of the two soft keys. */
	public static void showStatus(String first, String second) {
		setScreenTexts(first, second);
	}

	public static void setTitle(String first, String second) {
		setScreenTexts(first, second);
	}

	/** The rows of a text file, each split into its tab-separated fields. */
	public static String[][] loadStringTable(String path, ResourceLoader loader) {
		return wrapTextRows(path, loader);
	}

	public static byte[] readBytes(ResourceArchive2 archive, String path) {
		return loadBytes(archive, path);
	}

	/** Fills the bar image with the gradient through the colours. */
	public static void paintBar(Bitmap2 image, Graphics g, int[] colors) {
		drawGradientStops(image, g, colors);
	}

	public static String[] split(String str, String divider) {
		return splitString(str, divider);
	}
}
