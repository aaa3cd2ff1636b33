package unnamed;

/**
 * The result code texts in Japanese, the texts ErrorMessages holds.
 */
public class JapaneseErrorTexts extends ErrorMessages {
}
