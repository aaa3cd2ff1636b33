package unnamed;

/**
 * The texts of the platform's result codes in the language chosen (PlatformBridge.applyLanguage
 * sets the provider).
 */
public class ErrorTexts {
	private static ResourceLabelProvider provider;

	public static void setProvider(ResourceLabelProvider texts) {
		provider = texts;
	}

	/**
	 * The text of the code, or "" for a code the provider does not know or before one is set.
	 */
	public static String lookup(int code) {
		return provider != null ? provider.getLabel(code) : "";
	}
}
