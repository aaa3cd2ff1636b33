/*
 * Looks up message text by id through a settable label provider; until one is set, every id yields
 * "invalid message.".
 */
package unnamed;

public class MessageLog {
    private static ResourceLabelProvider logger = null;

    public static String getMessage(int i) {
        return logger != null ? logger.getLabel(i) : "invalid message.";
    }

    public static void setLogger(ResourceLabelProvider p) {
        logger = p;
    }
}
