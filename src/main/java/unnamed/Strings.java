package unnamed;

/**
 * Message texts by number, as MessageLog gives them.
 */
public class Strings extends MessageLog {

	public static String get(int id) {
		return getMessage(id);
	}
}
