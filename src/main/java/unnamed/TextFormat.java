package unnamed;

/**
 * Fills the placeholders of UI texts.
 */
public class TextFormat extends ArrayUtil {

	/** Replaces every key by the number. */
	public static String replaceNumber(String text, String key, int value) {
		return replace(text, key, String.valueOf(value));
	}

	/** Replaces every key by the text. */
	public static String replaceText(String text, String key, String value) {
		return replace(text, key, value);
	}
}
