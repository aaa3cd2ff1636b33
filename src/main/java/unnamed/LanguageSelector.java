package unnamed;

import java.util.Locale;

/**
 * The language the texts are shown in: its code ("jp", "en", "cn", "kr" or "tw") and its index,
 * which is the row of the language in the text tables. It starts as the device's language.
 */
public class LanguageSelector {
	private static final String[] LANGUAGES = { "jp", "en", "cn", "kr", "tw" };
	private static String current;
	private static int index;

	static {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("en")) {
			setIndex(1);
		} else if (language.equals("zh")) {
			setIndex(locale.getCountry().equals("TW") || locale.getCountry().equals("HK") ? 4 : 2);
		} else if (language.equals("ko")) {
			setIndex(3);
		} else {
			setIndex(0);
		}
	}

	public static String[] getLanguages() {
		return LANGUAGES;
	}

	public static void setCurrent(String language) {
		current = language;
	}

	public static void setIndex(int i) {
		index = i;
		current = LANGUAGES[i];
	}

	/** The code of the language, e.g. "jp". */
	public static String getLanguage() {
		return current;
	}

	public static String getLanguageCode() {
		return current;
	}

	/** The suffix of the language's drawables, e.g. bt_1_jp. */
	public static String getSuffix() {
		return current;
	}

	/** The row of the language in the text tables: 0 jp, 1 en, 2 cn, 3 kr, 4 tw. */
	public static int getIndex() {
		return index;
	}
}
