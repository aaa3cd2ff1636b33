package unnamed;

/**
 * Draws the money line under a shop list: the player's points, right-aligned in the line, as the
 * shop screens draw them.
 */
public class MoneyRenderer {

    /**
     * Draws the money the player has for buying into the inventory, the line's top left at x, y.
     */
    public static void draw(PlayerData inventory, int x, int y, Graphics g) {
        g.translate(x, y);
        DigitRenderer.drawNumberAt(inventory.getPoints(), TextUtil.scaleX(95), TextUtil.scaleX(10), 4, g);
        g.translate(0, 0);
    }
}
