package unnamed;

/**
 * The two help lines at the bottom of the screen, kept by the screen's status area.
 */
public class HelpBar {
    public static final HelpBar instance = new HelpBar();

    public void setLine(int line, String text) {
        Screen2.getInstance().setStatus(line, text);
    }
}
