/*
 * A single list row that draws a name and, when showLevel is set, a slash followed by a banded
 * level label. The label is red in the top band.
 */
package unnamed;

public class ListEntryItem extends Component {
   public String name;
   public String description;
   public int level;
   public boolean showLevel;
   public static final int colorText;
   public static final int colorHighlight;
   public static final int colorWhite;
   public static final int colorRed;
   private String[][] labels = ViewStrings.getStrings(22);

   static {
      colorText = Theme.WHITE;
      colorHighlight = Theme.GRAY;
      colorWhite = Graphics.rgb(255, 255, 255);
      colorRed = Graphics.rgb(255, 16, 8);
   }

   public ListEntryItem(String name, String description, int level, boolean showLevel) {
      this.name = name;
      this.description = description;
      this.level = level;
      this.showLevel = showLevel;
      this.marginRight = TextUtil.scaleX(2);
      this.width = TextUtil.scaleX(178);
      this.height = Theme.defaultFont.getLineHeight();
      this.active = true;
   }

   protected void draw(Graphics g) {
      g.translate(this.posX + this.marginRight, this.posY);
      // The name is drawn in colorText only for a levelled row below level 100. All other rows use
      // colorHighlight.
      if (this.showLevel && this.level < 100) {
         g.setColor(colorText);
      } else {
         g.setColor(colorHighlight);
      }

      TextUtil.drawTextLine(g, this.name, 0, 0);
      if (this.showLevel) {
         // The slash and the label are placed at fixed, unscaled x offsets of 126 and 138.
         TextUtil.drawTextLine(g, "/", 126, 0);
         String levelLabel = null;
         int levelColor = colorWhite;
         // The bands are: up to 15, then up to 40, then below 70, then 70 and above. For example,
         // level 40 gets labels[0][1], and level 70 gets labels[0][3] drawn in red.
         if (this.level <= 15) {
            levelLabel = this.labels[0][0];
         } else if (this.level <= 40) {
            levelLabel = this.labels[0][1];
         } else if (this.level < 70) {
            levelLabel = this.labels[0][2];
         } else {
            levelLabel = this.labels[0][3];
            levelColor = colorRed;
         }

         g.setColor(levelColor);
         TextUtil.drawTextLine(g, levelLabel, 138, 0);
      }

      g.translate(0, 0);
   }
}
