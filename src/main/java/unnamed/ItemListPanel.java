/*
 * A fixed-width panel made of three parts: a centred title chosen by mode, a list of entry names,
 * and a footer. When counts is given, the list shows a right-aligned number beside each name. The
 * footer holds a mode image, an arrow chosen by direction, and the amount. When counts is given
 * and there are more than seven entries, the list shows a window of seven rows that the scroll
 * input moves. The optional ChoiceWindow supplies the renderer that draws the scroll bar for this
 * window.
 */
package unnamed;

public class ItemListPanel extends Component {
   private String[] entries;
   private int[] counts;
   private int amount;
   private int mode;
   private short direction;
   private int visibleCount;
   private final int listOffset;
   private final int visibleRows;
   private ChoiceWindow scrollBar;
   private String[][] labels;
   private int scrollIndex;
   /**
    * If iconSets[12] is null, the panel falls back to iconSets[13].
    */
   private Bitmap2[] frames;

   public ItemListPanel() {
      this.listOffset = TextUtil.scaleX(50);
      this.visibleRows = 7;
      this.scrollBar = null;
      this.labels = ViewStrings.getStrings(23);
      this.width = TextUtil.scaleX(118);
      this.active = true;
      this.enabled = true;
      this.scrollIndex = 0;
      this.frames = UiImages.iconSets[12];
      if (this.frames == null) {
         this.frames = UiImages.iconSets[13];
      }

   }

   public ItemListPanel(ChoiceWindow scrollBar) {
      this();
      this.scrollBar = scrollBar;
   }

   public void setEntries(int mode, String[] entries, int[] counts, int amount, short direction) {
      byte maxRows = 7;
      this.mode = mode;
      this.entries = entries;
      this.counts = counts;
      this.amount = amount;
      this.direction = direction;
      this.scrollIndex = 0;
      // At most seven rows are shown at once
      this.visibleCount = entries.length;
      if (this.visibleCount > 7) {
         this.visibleCount = 7;
      }

      int total = entries.length;
      int rows;
      if (total <= 7) {
         rows = total;
      } else {
         rows = maxRows;
      }

      int offset = this.listOffset;
      // The height is the number of visible rows times the line height plus one, plus listOffset.
      // For example, ten entries at a 12-pixel line height give 7*13 plus listOffset.
      this.height = rows * (1 + Theme.defaultFont.getLineHeight()) + offset;
   }

   protected void draw(Graphics g) {
      // The scroll bar is drawn only when a ChoiceWindow was supplied and the entries cannot all
      // fit in seven rows.
      if (this.scrollBar != null && this.entries.length > 7) {
         this.scrollBar.getRenderer().drawAt(7, this.entries.length, this.scrollIndex, this.scrollBar, g);
      }

      g.translate(this.posX, this.posY);
      String title;
      if (this.mode == 0) {
         title = this.labels[0][0];
      } else {
         title = this.labels[1][0];
      }

      g.setColor(Theme.WHITE);
      g.drawText(title, (this.width - Theme.defaultFont.getTextWidth(title)) / 2, Theme.defaultFont.getAscent());
      g.setColor(Theme.MOSS);
      // Three horizontal rules are drawn: one under the title, one at the bottom edge, and one 27
      // scaled units above the bottom edge, which opens the footer.
      TextUtil.drawShadowRect(TextUtil.scaleX(2), TextUtil.scaleX(13), TextUtil.scaleX(117), TextUtil.scaleX(13), g);
      TextUtil.drawShadowRect(TextUtil.scaleX(2), this.height - TextUtil.scaleX(3), TextUtil.scaleX(117), this.height - TextUtil.scaleX(3), g);
      TextUtil.drawShadowRect(TextUtil.scaleX(2), this.height - TextUtil.scaleX(3) - TextUtil.scaleX(27), TextUtil.scaleX(117), this.height - TextUtil.scaleX(3) - TextUtil.scaleX(27), g);
      // Without counts, every entry is drawn on its own row with no scroll window. With counts,
      // only the seven-row window starting at scrollIndex is drawn.
      if (this.counts == null) {
         int textX = (this.width - TextUtil.scaleX(96)) / 2;
         int top = TextUtil.scaleX(19);
         int baseline = Theme.defaultFont.getAscent() + top;
         g.setColor(Theme.WHITE);

         for(int row = 0; row < this.entries.length; ++row) {
            g.drawText(this.entries[row], textX, (Theme.defaultFont.getLineHeight() + TextUtil.scaleX(1)) * row + baseline);
         }
      } else {
         int dividerX = TextUtil.scaleX(95);
         int dividerTop = TextUtil.scaleX(16);
         TextUtil.drawShadowRect(dividerX, dividerTop, dividerX, this.height + dividerTop - this.listOffset + TextUtil.scaleX(3), g);
         int left = TextUtil.scaleX(0);
         int top = TextUtil.scaleX(19);
         g.setColor(Theme.WHITE);

         for(int row = 0; row < this.visibleCount; ++row) {
            int index = this.scrollIndex + row;
            g.drawText(this.entries[index], left, (Theme.defaultFont.getLineHeight() + 1) * row + top + Theme.defaultFont.getAscent());
            // The count is drawn right-aligned against the panel's right edge, using the same
            // index as the name.
            DigitRenderer.drawNumberAt(this.counts[index], this.width + left - TextUtil.scaleX(1), (Theme.defaultFont.getLineHeight() + 1) * row + top + TextUtil.scaleX(10), 4, g);
         }
      }

      int footerX = TextUtil.scaleX(0);
      int footerY = this.height - TextUtil.scaleX(26);
      if (this.mode == 0) {
         // Mode 0 takes its footer image from source row 30, and any other mode takes it from row
         // 40.
         TextUtil.drawScaledImage(g, this.frames[2], footerX, footerY, TextUtil.scaleX(34), TextUtil.scaleX(10), 0, 30, 34, 10, 34, 70);
      } else {
         TextUtil.drawScaledImage(g, this.frames[2], footerX, footerY, TextUtil.scaleX(34), TextUtil.scaleX(10), 0, 40, 34, 10, 34, 70);
      }

      int amountX = this.width - TextUtil.scaleX(8);
      // Direction 0 and direction 1 pick the two halves of the arrow image. Any other direction
      // value draws no arrow.
      if (this.direction == 0) {
         TextUtil.drawScaledImage(g, this.frames[1], amountX, footerY, TextUtil.scaleX(5), TextUtil.scaleX(10), 27, 0, 6, 10, 33, 20);
      } else if (this.direction == 1) {
         TextUtil.drawScaledImage(g, this.frames[1], amountX, footerY, TextUtil.scaleX(5), TextUtil.scaleX(10), 27, 10, 6, 10, 33, 20);
      }

      DigitRenderer.drawNumberAt(this.amount, amountX - TextUtil.scaleX(2), TextUtil.scaleX(9) + footerY, 4, g);
      g.translate(0, 0);
   }

   protected void processInput() {
      // scrollIndex is clamped to the range 0 to length minus 7. With ten entries it stops at 3,
      // which shows entries 3 through 9.
      if (this.entries.length > 7 && InputState.instance.getScrollDelta() != 0) {
         this.scrollIndex += InputState.instance.getScrollDelta();
         if (this.scrollIndex < 0) {
            this.scrollIndex = 0;
         } else if (this.scrollIndex > this.entries.length - 7) {
            this.scrollIndex = this.entries.length - 7;
         }
      }

   }
}
