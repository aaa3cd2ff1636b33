package unnamed;

/**
 * The texts of the views under the name the loop flushes its caches through; see ViewStrings.
 */
public class DictionaryUi extends ViewStrings {
	public static final DictionaryUi instance = new DictionaryUi();
}
