/*
 * Draws list panels. A background is stretched from a generated sprite, a header tab is drawn for
 * labelled widgets, border lines and side caps are cut from a 31x59 icon sheet, and a scrollbar is
 * drawn when rows are visible. scrollOffset shifts only the header tab, and drawBorders stores the
 * tab's rectangle in badgeBounds for getBadgeBounds. Compact mode moves drawing right and draws
 * the left caps. prepare disposes both generated sprites and releases their canvases.
 */
package unnamed;

public class MailListRenderer extends Placement {
   /**
    * Value 0 applies inset margins to the background, and any other value draws it at the raw body
    * position.
    */
   public int layoutMode;
   /**
    * x, y, width and height of the last header tab drawn. Set to null when a labelled widget has
    * no label.
    */
   private int[] badgeBounds;
   private Bitmap2 normalSkin;
   private Graphics normalCanvas;
   private Bitmap2 hoverSkin;
   private Graphics hoverCanvas;
   /**
    * Height reserved at the top for the header tab. The body and its borders start below it.
    */
   private final int rowHeight;
   private int[] columnWidths;
   private int scrollOffset;
   private boolean compact;
   private Bitmap2 iconSkin;
   private Border arrowIcon;

   public MailListRenderer() {
      this(false);
   }

   public MailListRenderer(boolean compact) {
      this(new Bitmap2[]{UiImages.getIconSet(1)[3], UiImages.getIconSet(1)[4]}, compact);
   }

   public MailListRenderer(Bitmap2[] skins, boolean compact) {
      this.normalSkin = null;
      this.normalCanvas = null;
      this.hoverSkin = null;
      this.hoverCanvas = null;
      this.rowHeight = TextUtil.scaleX(17);
      this.columnWidths = new int[]{39, 91, 94, 20, 30, 55};
      this.scrollOffset = 0;
      // Insets for the panel. Compact mode widens the third inset to scaleX(28).
      this.bounds = new int[]{TextUtil.scaleX(22), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(21)};
      this.compact = compact;
      if (compact) {
         this.bounds[2] = TextUtil.scaleX(28);
      }

      // The sprite is four font lines plus 6 high, so a 12-pixel font gives 54.
      this.normalSkin = TextUtil.createSprite(Theme.defaultFont.getHeight() * 4 + 3 + 3, this.columnWidths[0], this.columnWidths[1], this.columnWidths[2], this.columnWidths[3], this.columnWidths[4], this.columnWidths[5]);
      this.normalCanvas = this.normalSkin.getCanvas();
      this.hoverSkin = TextUtil.createSprite(TextUtil.scaleX(15), this.columnWidths[0], this.columnWidths[1], this.columnWidths[2], this.columnWidths[3], this.columnWidths[4], this.columnWidths[5]);
      this.hoverCanvas = this.hoverSkin.getCanvas();
      this.iconSkin = skins[0];
      // When skins[1] is null, the shorter Border constructor is used.
      this.arrowIcon = skins[1] != null ? new Border(skins[1], 0, 0, 37, 10, 0, 0, 37, 10, 37, 10) : new Border(skins[1], 0, 0, 37, 10);
   }

   @Override
   public void prepare() {
      if (this.normalSkin != null) {
         this.normalSkin.dispose();
         this.normalSkin = null;
         this.normalCanvas.release();
         this.normalCanvas = null;
      }

      if (this.hoverSkin != null) {
         this.hoverSkin.dispose();
         this.hoverSkin = null;
         this.hoverCanvas.release();
         this.hoverCanvas = null;
      }

   }

   public void setScrollOffset(int offset) {
      this.scrollOffset = offset;
   }

   /**
    * Draws no scrollbar unless rows are visible. The bar sits scaleX(10) from the right edge and
    * starts rowHeight+18 below the top. With a height of 200 and a rowHeight of 17, the bar is
    * 200-17-36 = 147 high, and it is skipped when that is not positive.
    */
   @Override
   public void drawAt(int total, int visible, int offset, Component component, Graphics graphics) {
      if (visible > 0) {
         int x = component.posX + component.getWidth() - TextUtil.scaleX(10);
         int y = component.posY + this.rowHeight + 18;
         int h = component.getHeight() - this.rowHeight - 18 - 18;
         if (h > 0) {
            TextUtil.drawScrollbar(total, visible, offset, x, y, TextUtil.scaleX(7), h, graphics);
         }
      }
   }

   @Override
   public void paint(Component c, Graphics g) {
      this.drawItemBackground(c, g);
      this.drawBorders(c, g);
   }

   /**
    * The background covers only the body below the header row. Mode 0 moves it down 2 and trims 13
    * from the width and 4 from the height, and compact mode also moves it right 13 and trims 13
    * more.
    */
   public void drawItemBackground(Component item, Graphics graphics) {
      int x = item.posX;
      int y = item.posY + this.rowHeight;
      int width = item.getWidth();
      int height = item.getHeight() - this.rowHeight;
      this.normalSkin.setAlpha(item.getAlpha());
      int drawY;
      if (this.layoutMode == 0) {
         drawY = TextUtil.scaleX(2) + y;
         width -= TextUtil.scaleX(13);
         height -= TextUtil.scaleX(4);
         if (this.compact) {
            x += TextUtil.scaleX(13);
            width -= TextUtil.scaleX(13);
         }
      } else {
         drawY = y;
      }

      // The whole sprite is stretched over the body, starting one pixel higher and one pixel
      // taller.
      graphics.drawImage(this.normalSkin, x, drawY - 1, width, TextUtil.scaleX(1) + height, 0, 0, this.normalSkin.getWidth(), this.normalSkin.getHeight());
      if (item instanceof LabeledWidget) {
         LabeledWidget labeled = (LabeledWidget)item;
         if (labeled.hasIcon && labeled.getLabel() != null) {
            int tabY = y - this.rowHeight;
            int tabWidth = labeled.preferredWidth + TextUtil.scaleX(8);
            if (this.compact) {
               x += TextUtil.scaleX(20);
               tabWidth += TextUtil.scaleX(4) + TextUtil.scaleX(1);
            }

            this.hoverSkin.setAlpha(item.getAlpha());
            // Only the sprite's first column is sampled, stretched across the tab width. In
            // compact mode x has already moved 13 + 20 right.
            graphics.drawImage(this.hoverSkin, x, this.scrollOffset + (tabY + 2), tabWidth, this.hoverSkin.getHeight() + 1, 0, 0, 1, this.hoverSkin.getHeight());
         }

      }
   }

   /**
    * Draws nothing without an icon sheet. Two lines at the top and two at the bottom of the body
    * stop scaleX(28) short of the right edge.
    */
   public void drawBorders(Component item, Graphics graphics) {
      if (this.iconSkin != null) {
         int x = item.posX;
         int y = item.posY + this.rowHeight;
         int width = item.getWidth();
         int height = item.getHeight() - this.rowHeight;
         this.iconSkin.setAlpha(255);
         int startX;
         if (this.compact) {
            startX = TextUtil.scaleX(28) + x;
         } else {
            startX = x;
         }

         graphics.setColor(Graphics.rgb(30, 58, 74));
         graphics.drawLine(startX, y, x + width - TextUtil.scaleX(28), y);
         graphics.drawLine(startX, y + height - 2, x + width - TextUtil.scaleX(28), y + height - 2);
         graphics.setColor(Graphics.rgb(25, 47, 62));
         graphics.drawLine(startX, y + 1, x + width - TextUtil.scaleX(28), y + 1);
         graphics.setColor(Graphics.rgb(23, 40, 57));
         graphics.drawLine(startX, y + height - 1, x + width - TextUtil.scaleX(28), y + height - 1);
         // halfH is the height halved and rounded up, capped at 20: a height of 25 gives 13, and a
         // height of 60 gives 20. Top caps are read from sheet row 19, bottom caps end at row 59,
         // and the remaining height-40 is filled by stretching sheet row 39.
         int halfH = height >> 1;
         if (height % 2 != 0) {
            halfH++;
         }

         if (20 <= halfH) {
            halfH = 20;
         }

         int middleH = height - 40;

         // Side caps: the right one always, the left one only in compact mode
         for(int side = 0; side < 2; ++side) {
            // Side 0 is at x, and side 1 is at the right edge minus scaleX(31). Blend mode is
            // reset to 0 after each side.
            int sideX = x + (width - TextUtil.scaleX(31)) * side;
            if (side == 1 || this.compact) {
               if (side == 0) {
                  graphics.setBlend(1);
               }

               TextUtil.drawScaledImage(graphics, this.iconSkin, sideX, y + height - halfH, TextUtil.scaleX(31), halfH, 0, 20 - halfH + 39, 31, halfH, 31, 59);
               TextUtil.drawScaledImage(graphics, this.iconSkin, sideX, y, TextUtil.scaleX(31), halfH, 0, 19, 31, halfH, 31, 59);
               if (middleH > 0) {
                  TextUtil.drawScaledImage(graphics, this.iconSkin, x + (width - TextUtil.scaleX(13)) * side, y + 20, TextUtil.scaleX(13), middleH, 18, 39, 13, 1, 31, 59);
               }

               graphics.setBlend(0);
            }
         }

         if (item instanceof LabeledWidget) {
            LabeledWidget labeled = (LabeledWidget)item;
            if (labeled.hasIcon) {
               if (labeled.getLabel() != null) {
                  // The tab is the widget's preferred width plus a 23-wide cap. Compact mode moves
                  // it 18 right, widens it by 20, sets the label padding and draws a left cap. Two
                  // lines run to textW, where the right cap is drawn from sheet region 0,0 23x19.
                  int capWidth = TextUtil.scaleX(23);
                  if (this.badgeBounds == null) {
                     this.badgeBounds = new int[4];
                  }

                  this.badgeBounds[0] = 0;
                  this.badgeBounds[1] = 0;
                  this.badgeBounds[2] = labeled.preferredWidth + capWidth;
                  this.badgeBounds[3] = TextUtil.scaleX(19);
                  int rowY = item.posY;
                  int leftW;
                  if (this.compact) {
                     this.badgeBounds[0] = TextUtil.scaleX(18);
                     this.badgeBounds[2] += TextUtil.scaleX(20);
                     x += this.badgeBounds[0];
                     labeled.padding = TextUtil.scaleX(41);
                     graphics.setBlend(1);
                     TextUtil.drawScaledImage(graphics, this.iconSkin, x, rowY + this.scrollOffset, capWidth, this.badgeBounds[3], 0, 0, 23, 19, 31, 59);
                     graphics.setBlend(0);
                     leftW = capWidth;
                  } else {
                     leftW = 0;
                  }

                  int textW = this.badgeBounds[2] - capWidth;
                  graphics.setColor(Graphics.rgb(30, 58, 74));
                  graphics.drawLine(x + leftW, this.scrollOffset + rowY, x + textW, this.scrollOffset + rowY);
                  graphics.setColor(Graphics.rgb(23, 43, 59));
                  graphics.drawLine(leftW + x, rowY + 1 + this.scrollOffset, x + textW, rowY + 1 + this.scrollOffset);
                  TextUtil.drawScaledImage(graphics, this.iconSkin, x + textW, rowY + this.scrollOffset, capWidth, this.badgeBounds[3], 0, 0, 23, 19, 31, 59);
               } else {
                  // A labelled widget with no label gets the arrow icon above its body instead of
                  // a tab.
                  if (this.compact) {
                     x += TextUtil.scaleX(18);
                  }

                  this.arrowIcon.posX = x;
                  this.arrowIcon.posY = y - this.arrowIcon.getHeight() + TextUtil.scaleX(1);
                  this.arrowIcon.render(graphics);
                  this.badgeBounds = null;
               }
            }
         }
      }

   }

   public int[] getColumnWidths() {
      return this.columnWidths;
   }

   public int getRowHeight() {
      return this.rowHeight;
   }

   /**
    * Returns the live array, which is null until a tab is drawn or after an arrow is drawn.
    */
   public int[] getBadgeBounds() {
      return this.badgeBounds;
   }

   public int getScrollOffset() {
      return this.scrollOffset;
   }
}
