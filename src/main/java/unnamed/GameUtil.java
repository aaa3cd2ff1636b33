package unnamed;

/**
 * Helpers of the script commands.
 */
public class GameUtil extends ArrayUtil {

	/** A new position from whole-number coordinates. */
	public static Vec3 vectorOf(int x, int y, int z) {
		return new Vec3(x, y, z);
	}

	/** The code of the first character; an empty text gives 0. */
	public static int charCode(String text) {
		return text.length() > 0 ? text.charAt(0) : 0;
	}

	/** The text with every from character turned into to. */
	public static String replace(String text, char from, char to) {
		return text.replace(from, to);
	}

	/** The decimal number in the text; no number gives 0. */
	public static int parseNumber(String text) {
		return parse(text, 10);
	}
}
