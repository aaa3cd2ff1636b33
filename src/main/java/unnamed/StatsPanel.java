/*
 * Fills a fixed 160x31 scaled background, then hands the two nine-entry arrays to
 * BurstRenderer.drawGrid3x3, which draws them as a 3x3 grid using the given image at full alpha.
 * Callers fill levels and maxLevels directly; the panel starts disabled.
 */
package unnamed;

/**
 * 2つの値配列をグリッド表示するパネル
 */
public class StatsPanel extends BaseScreen {
    public int[] levels = new int[9];
    public int[] maxLevels = new int[9];
    private Bitmap2 image;

    public StatsPanel(Bitmap2 image) {
        this.image = image;
        this.enabled = false;
        setLayer(300);
        setMargins(4, 8, 3, 0);
    }

    @Override
    protected void draw(Graphics g) {
        g.setColor(Theme.BACKGROUND);
        g.fillRect(posX, posY, TextUtil.scaleX(160), TextUtil.scaleX(31));
        BurstRenderer.drawGrid3x3(levels, maxLevels, null, true, posX, posY, image, g, 255);
        g.translate(0, 0);
    }

}
