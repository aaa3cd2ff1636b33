package unnamed;

/**
 * Measures label texts in the font they are drawn in.
 */
public class TextCatalog {
	public static TextCatalog current = new TextCatalog(Theme.defaultFont);
	private final Font font;

	public TextCatalog(Font font) {
		this.font = font;
	}

	/** The width of the text in the font. */
	public int toChars(String text) {
		return font.stringWidth(text);
	}
}
