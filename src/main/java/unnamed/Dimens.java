package unnamed;

/**
 * The scaling, text and drawing helpers under the name the script and gacha screens use; see
 * TextUtil.
 */
public class Dimens extends TextUtil {
}
