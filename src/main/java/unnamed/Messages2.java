package unnamed;

/**
 * The keypad and start option texts under the name the keypad settings use; see
 * LocalizedStrings.
 */
public class Messages2 extends LocalizedStrings {
}
