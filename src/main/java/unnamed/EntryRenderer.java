/*
 * Draws a framed list box: a header image stretched across the top, a divider under the header, a
 * decorative right strip, and a scrollbar between a vertical divider and that strip. The
 * constructor builds the header sprite from rowHeights. After prepare frees it, paint draws only
 * the lines and the strip.
 */
package unnamed;

public class EntryRenderer extends Placement {
   private final int[] rowHeights = new int[]{53, 89, 85, 27, 58, 85};
   private Bitmap2 icon;

   public EntryRenderer() {
      this.bounds = new int[]{TextUtil.scaleX(19), TextUtil.scaleX(4), TextUtil.scaleX(3), TextUtil.scaleX(13)};
      this.icon = TextUtil.createSprite(TextUtil.scaleX(13), this.rowHeights[0], this.rowHeights[1], this.rowHeights[2], this.rowHeights[3], this.rowHeights[4], this.rowHeights[5]);
   }

   @Override
   public void prepare() {
      this.icon.dispose();
      this.icon = null;
   }

   /**
    * The bar fills the gap left of the strip, below the header line at scaleX(14). If scaleX(n)
    * were n, a 40-high owner gives 40 - 15 - 1 = 24, and owners 16 high or less get no bar.
    */
   @Override
   public void drawAt(int offset, int total, int visible, Component owner, Graphics g) {
      int barX = owner.posX + owner.getWidth() - TextUtil.scaleX(6) - TextUtil.scaleX(4);
      int barY = owner.posY + TextUtil.scaleX(15);
      int barHeight = owner.getHeight() - TextUtil.scaleX(15) - TextUtil.scaleX(1);
      if (barHeight > 0) {
         TextUtil.drawScrollbar(offset, total, visible, barX, barY, TextUtil.scaleX(4), barHeight, g);
      }

   }

   @Override
   public void paint(Component owner, Graphics g) {
      int width = owner.getWidth();
      int height = owner.getHeight();
      int alpha = owner.getAlpha();
      if (width > 0 && height > 0) {
         g.translate(owner.posX, owner.posY);
         if (this.icon != null) {
            this.icon.setAlpha(alpha);
            // The source is a single one-pixel column of the sprite, stretched across the header
            // width.
            g.drawImage(this.icon, TextUtil.scaleX(1), TextUtil.scaleX(1), width - TextUtil.scaleX(6) - TextUtil.scaleX(1), this.icon.getHeight(), 0, 0, 1, this.icon.getHeight());
         }

         g.setColor(Theme.getSageWithAlpha(alpha));
         g.drawLine(0, TextUtil.scaleX(14), width - TextUtil.scaleX(6), TextUtil.scaleX(14));
         g.drawLine(width - TextUtil.scaleX(6) - TextUtil.scaleX(5), TextUtil.scaleX(15), width - TextUtil.scaleX(6) - TextUtil.scaleX(5), height - TextUtil.scaleX(1));
         g.drawRect(0, 0, width - TextUtil.scaleX(6), height - TextUtil.scaleX(1));
         TextUtil.drawScaledImage(g, UiImages.iconSets[10][1], width - TextUtil.scaleX(6), 0, TextUtil.scaleX(5), TextUtil.scaleX(98), 0, 0, 5, 98, 5, 98);
         g.translate(0, 0);
      }
   }
}
