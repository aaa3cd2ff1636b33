package unnamed;

/**
 * Turns what the player typed into the words of the IME dictionary.
 */
public class Translator {
	public static final Translator instance = new Translator();

	public String translate(String text) {
		return text == null ? null : ImeDictionary.convert(text);
	}
}
