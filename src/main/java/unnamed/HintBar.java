package unnamed;

/**
 * The help lines as the UI kit uses them.
 */
public class HintBar {
    public static final HintBar instance = new HintBar();

    public void clear() {
        UiUtil.showHint("", "");
    }
}
