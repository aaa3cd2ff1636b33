package unnamed;

/**
 * Sizes of the menu frames, given in base units and scaled to the screen.
 */
public class MenuFrame {
    public static int scale(int units) {
        return TextUtil.scaleX(units);
    }
}
