package unnamed;

/**
 * Turns the id text of a script into the int id of the data: a decimal number stands for
 * itself, any other text for its hash code.
 */
public class StringHash {

	public static int of(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return text.hashCode();
		}
	}
}
