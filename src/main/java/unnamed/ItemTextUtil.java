package unnamed;

/**
 * Text of item definitions for the shop panels.
 */
public class ItemTextUtil {

    /**
     * The definition's description split into its lines; the shop joins them again and wraps the
     * text to its panel.
     */
    public static String[] keysOf(ItemDef def) {
        return TextUtil.splitString(def.options, "\n");
    }
}
