package unnamed;

/**
 * The text helpers of TextUtil under the name the trade screen uses.
 */
public class StringUtil extends TextUtil {
}
