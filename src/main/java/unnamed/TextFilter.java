package unnamed;

/**
 * The NG word filter under the name the mail and confirm menus use; see NameValidator.
 */
public class TextFilter extends NameValidator {
	private TextFilter(FileSource loader) {
		super(loader);
	}
}
