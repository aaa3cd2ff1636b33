package unnamed;

/**
 * Line under the top bar with the player's level and name, shown while no chat line runs there.
 */
public class LevelLabel {
    public static void draw(int y, Graphics g) {
        Player player = Player.instance;
        if (player != null) {
            String text = "Lv." + player.level + " " + player.label;
            int x = (Screen2.getWidth() - Theme.defaultFont.stringWidth(text)) / 2;
            TextUtil.drawShadowText(text, x, y + Theme.defaultFont.getAscent(), Theme.WHITE, Graphics.rgb(0, 0, 0), g);
        }
    }
}
