package unnamed;

import java.util.Vector;

/**
 * Checks names and chat texts the player enters: tidies spaces, drops characters the font cannot
 * show and masks the words of the NG word list (etc/ng_word.csv, one word in column 0 of each
 * row).
 */
public class NameValidator {
	public static NameValidator instance;
	/** What the NG list is read from. */
	static final String NG_LIST = "etc/ng_word.csv";
	/** The mask each character of an NG word is replaced with. */
	private static final char MASK = '*';
	private static String[] words = new String[0];

	/**
	 * Reads the NG word list; without it, no word is masked.
	 */
	public NameValidator(FileSource loader) {
		Vector list = new Vector();
		try {
			CsvReader csv = new CsvReader(loader, NG_LIST);
			while (csv.next()) {
				String word = csv.getString(0);
				if (word.length() > 0) {
					list.addElement(word);
				}
			}
		} catch (Exception e) {
			GameLoop.logWarning("ng_word", e);
		}
		words = new String[list.size()];
		list.copyInto(words);
	}

	/**
	 * Drops control characters (line breaks, tabs) and the spaces around the text.
	 */
	public String normalize(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= ' ' && c != 0x7f) {
				out.append(c);
			}
		}
		return trimSpaces(out.toString());
	}

	/**
	 * Drops spaces, half or full width, at both ends.
	 */
	public String trimSpaces(String text) {
		int start = 0;
		int end = text.length();
		while (start < end && isSpace(text.charAt(start))) {
			start++;
		}
		while (end > start && isSpace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}

	/**
	 * Makes each run of spaces one space.
	 */
	public String collapseSpaces(String text) {
		StringBuffer out = new StringBuffer(text.length());
		boolean space = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isSpace(c)) {
				if (!space) {
					out.append(c);
				}
				space = true;
			} else {
				out.append(c);
				space = false;
			}
		}
		return out.toString();
	}

	/**
	 * Drops line breaks and turns ',', which separates the board's fields, full width.
	 */
	public String escape(String text) {
		return normalize(text).replace(',', '，');
	}

	/**
	 * The text as it may be posted: tidied, or "" when nothing is left.
	 */
	public String check(String text) {
		return collapseSpaces(trimSpaces(text));
	}

	/**
	 * The text as it may be shown: "" when nothing is left once tidied.
	 */
	public String clean(String text) {
		return check(normalize(text));
	}

	/**
	 * Masks the NG words in the text.
	 */
	public static String filter(String text) {
		String lower = text.toLowerCase();
		char[] out = text.toCharArray();
		for (int w = 0; w < words.length; w++) {
			String word = words[w].toLowerCase();
			for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + 1)) {
				for (int j = 0; j < word.length(); j++) {
					out[i + j] = MASK;
				}
			}
		}
		return new String(out);
	}

	public static String validate(String text) {
		return filter(text);
	}

	public static String convert(String text) {
		return filter(text);
	}

	/**
	 * Drops the characters the font cannot show: surrogates, variation selectors and control
	 * characters.
	 */
	public static String sanitize(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= ' ' && c != 0x7f && !TextUtil.isHighSurrogate(c) && !TextUtil.isLowSurrogate(c)
					&& !TextUtil.isVariationSelector(c)) {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * The name as it may be used: NG words masked and unshowable characters dropped.
	 */
	public static String formatName(String name) {
		return sanitize(filter(name));
	}

	public static String filterTextForNickname(String name) {
		return formatName(name);
	}

	/**
	 * True when the name holds no NG word and only characters the font shows, and is not empty.
	 */
	public static boolean isValid(String name) {
		return name.length() > 0 && formatName(name).equals(name);
	}

	public static boolean isInvalid(String name) {
		return !isValid(name);
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\u3000';
	}
}
