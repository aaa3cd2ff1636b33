package unnamed;

/**
 * Places panels relative to the middle of the display.
 */
public class PanelLayout {
    /**
     * Puts the panel's top offset pixels below the vertical centre of the display, keeping x.
     */
    public static void setOffset(ActionWidget panel, int offset) {
        panel.setPosition(panel.getX(), Display3.getHeight() / 2 + offset);
    }
}
