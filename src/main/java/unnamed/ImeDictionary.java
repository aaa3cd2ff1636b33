package unnamed;

import java.util.Hashtable;

/**
 * The words the text entry converts: each row of the dictionary holds a reading in column 0 and
 * the word it becomes in column 1.
 */
public class ImeDictionary {
	private static final Hashtable words = new Hashtable();
	/** The longest reading, so conversion tries no longer matches. */
	private static int longest;

	/**
	 * Adds the rows of the dictionary file; a missing file leaves the dictionary as it was.
	 */
	public static void load(FileSource loader, String path) {
		try {
			CsvReader csv = new CsvReader(loader, path);
			while (csv.next()) {
				String reading = csv.getString(0);
				words.put(reading, csv.getString(1));
				longest = Math.max(longest, reading.length());
			}
		} catch (Exception e) {
			GameLoop.logWarning("ime_dictionary", e);
		}
	}

	/**
	 * Replaces every reading found in the text with its word, longest readings first.
	 */
	public static String convert(String text) {
		if (words.isEmpty()) {
			return text;
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int length = Math.min(longest, text.length() - i);
			for (; length > 0; length--) {
				Object word = words.get(text.substring(i, i + length));
				if (word != null) {
					out.append((String) word);
					break;
				}
			}
			if (length == 0) {
				out.append(text.charAt(i));
				length = 1;
			}
			i += length;
		}
		return out.toString();
	}
}
