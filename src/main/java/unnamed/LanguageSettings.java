package unnamed;

/**
 * The language as LocalizedStrings reads it: the row of the language chosen in LanguageSelector.
 */
public class LanguageSettings {
	public static int getLanguage() {
		return LanguageSelector.getIndex();
	}
}
