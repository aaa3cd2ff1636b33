package unnamed;

import java.util.Vector;

/**
 * The texts of actions sent to the server and not answered yet, such as the line saying an item
 * was used: useItemAction adds it, and restoreSave takes it out once the reply is applied.
 */
public class TextLog {
    public static final TextLog instance = new TextLog();
    public final Vector texts = new Vector();
}
