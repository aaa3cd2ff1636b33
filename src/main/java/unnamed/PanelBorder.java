/*
 * A Placement that paints a framed panel around a component. Inside the component's insets it
 * draws a stretched fill taken from a sprite built at construction time. Corner pieces come from
 * UiImages.selectIcon: a flat set when the inner height is 46 or less, and a flipped tall set
 * otherwise. Side edges are stretched between the corners on tall panels. The same class also
 * draws the component's scroll bar.
 */
package unnamed;

public class PanelBorder extends Placement {
   private Bitmap2 borderImage = null;
   private int[] borderIds;
   public boolean retained;

   public PanelBorder() {
      this(false);
   }

   public PanelBorder(boolean retained) {
      // These six ids are passed to TextUtil.createSprite to build the fill image.
      this.borderIds = new int[]{39, 91, 94, 20, 30, 55};
      this.retained = false;
      this.retained = retained;
      this.bounds = new int[]{TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(28), TextUtil.scaleX(28)};
      this.borderImage = TextUtil.createSprite(TextUtil.scaleX(42), this.borderIds[0], this.borderIds[1], this.borderIds[2], this.borderIds[3], this.borderIds[4], this.borderIds[5]);
   }

   public void prepare() {
      // Unless retained is set, prepare releases the fill image and clears the reference.
      if (!this.retained && this.borderImage != null) {
         this.borderImage.release();
         this.borderImage = null;
      }

   }

   public void drawAt(int visibleCount, int totalCount, int firstIndex, Component component, Graphics g) {
      // The bar is skipped for an empty list, and for an ActionWidget in mode 1 whose first value
      // is 5 or in mode 2 whose second value is 5.
      if (totalCount > 0) {
         if (component instanceof ActionWidget) {
            ActionWidget widget = (ActionWidget)component;
            int widgetMode = widget.getMode();
            if (widgetMode != 0) {
               if (widgetMode == 1 && widget.getFirstValue() == 5) {
                  return;
               }

               if (widgetMode == 2 && widget.getSecondValue() == 5) {
                  return;
               }
            }
         }

         // The bar is inset 25 units at both the top and the bottom, so a component 80 units tall
         // gets a bar 30 units tall. Components shorter than 53 units get no bar.
         if (component.getHeight() >= 53) {
            int barX = component.posX + component.getWidth() - TextUtil.scaleX(9);
            int barY = component.posY + 25;
            int barHeight = component.getHeight() - 25 - 25;
            if (barHeight > 0) {
               TextUtil.drawScrollbar(visibleCount, totalCount, firstIndex, barX, barY, TextUtil.scaleX(7), barHeight, g);
            }
         }
      }

   }

   public void paint(Component component, Graphics g) {
      int[] insets = new int[4];
      // computeInsets fills the array as left offset, top offset, inner width and inner height.
      ActionWidget.computeInsets(insets, component);
      int left = insets[0] + component.posX;
      int top = insets[1] + component.posY;
      int innerWidth = insets[2];
      int innerHeight = insets[3];
      if (innerWidth > 0 && innerHeight > 0) {
         // Each corner is half the inner height, rounded up and capped at 41. For example, 45
         // gives 23, and 100 gives 41. A corner taller than 23 uses an edge width of 14; otherwise
         // the edge width is 15.
         int cornerHeight = innerHeight / 2;
         if (innerHeight % 2 != 0) {
            ++cornerHeight;
         }

         if (cornerHeight > 41) {
            cornerHeight = 41;
         }

         byte edgeWidth;
         if (cornerHeight > 23) {
            edgeWidth = 14;
         } else {
            edgeWidth = 15;
         }

         int fillWidth = innerWidth - TextUtil.scaleX(edgeWidth) * 2;
         int fillHeight = innerHeight - 4;
         if (fillWidth > 0 && fillHeight > 0) {
            this.borderImage.setAlpha(component.getAlpha());
            // A one-pixel-wide source column is stretched across the space between the two edges,
            // leaving two pixels above and two below.
            g.drawBitmap(this.borderImage, left + TextUtil.scaleX(edgeWidth) - 1, top + 2, fillWidth + TextUtil.scaleX(1), fillHeight, 0, 0, 1, this.borderImage.getSourceHeight());
         }

         // The corner width is the smaller of 35 and half the inner width, plus one when the width
         // is odd, and capped at 35. For example, an inner width of 41 gives 20+1=21, so srcX
         // becomes 14.
         byte cornerWidth = 35;
         if (35 > innerWidth / 2) {
            cornerWidth = (byte)(innerWidth / 2);
         }

         if (innerWidth % 2 != 0) {
            cornerWidth = (byte)(cornerWidth + 1);
         }

         if (cornerWidth > 35) {
            cornerWidth = 35;
         }

         int srcX = 35 - cornerWidth;
         // The two top and two bottom border rows are drawn only when the corners are full width,
         // spanning the gap between them. Flat panels use lighter top colours than tall ones.
         if (cornerWidth >= 35) {
            int right = left + innerWidth - TextUtil.scaleX(cornerWidth);
            if (innerHeight <= 46) {
               g.setColor(Graphics.rgb(61, 97, 101));
            } else {
               g.setColor(Graphics.rgb(21, 31, 53));
            }

            g.drawLine(TextUtil.scaleX(cornerWidth) + left, top, right, top);
            if (innerHeight <= 46) {
               g.setColor(Graphics.rgb(41, 87, 93));
            } else {
               g.setColor(Graphics.rgb(30, 58, 74));
            }

            g.drawLine(TextUtil.scaleX(cornerWidth) + left, top + 1, right, top + 1);
            g.setColor(Graphics.rgb(21, 31, 53));
            g.drawLine(TextUtil.scaleX(cornerWidth) + left, top + innerHeight - 1, right, top + innerHeight - 1);
            g.setColor(Graphics.rgb(30, 58, 74));
            g.drawLine(TextUtil.scaleX(cornerWidth) + left, top + innerHeight - 2, right, top + innerHeight - 2);
         }

         Bitmap2 frame = UiImages.selectIcon;
         frame.setAlpha(255);
         if (innerHeight <= 46) {
            int flatSrcX = srcX + 2;
            // Flat corners are read from source row 41. The bottom pair starts 46 minus
            // cornerHeight lower, so it takes the lower end of the art. The left pair is drawn
            // mirrored with flip 1.
            TextUtil.drawScaledImage(g, frame, left + innerWidth - TextUtil.scaleX(cornerWidth), top, TextUtil.scaleX(cornerWidth), cornerHeight, flatSrcX, 41, cornerWidth, cornerHeight, 37, 87);
            TextUtil.drawScaledImage(g, frame, left + innerWidth - TextUtil.scaleX(cornerWidth), top + (innerHeight - cornerHeight), TextUtil.scaleX(cornerWidth), cornerHeight, flatSrcX, 41 + (46 - cornerHeight), cornerWidth, cornerHeight, 37, 87);
            g.setFlip(1);
            TextUtil.drawScaledImage(g, frame, left, top, TextUtil.scaleX(cornerWidth), cornerHeight, flatSrcX, 41, cornerWidth, cornerHeight, 37, 87);
            TextUtil.drawScaledImage(g, frame, left, top + (innerHeight - cornerHeight), TextUtil.scaleX(cornerWidth), cornerHeight, flatSrcX, 41 + (46 - cornerHeight), cornerWidth, cornerHeight, 37, 87);
            g.setFlip(0);
         } else {
            // The tall corners share a single source image, which sits just above row 41. Each of
            // the four corners is drawn from it with its own flip: 3, 1, 2 and 0.
            g.setFlip(3);
            TextUtil.drawScaledImage(g, frame, left, top, TextUtil.scaleX(cornerWidth), cornerHeight, srcX, 41 - cornerHeight, cornerWidth, cornerHeight, 37, 87);
            g.setFlip(1);
            TextUtil.drawScaledImage(g, frame, left, top + (innerHeight - cornerHeight), TextUtil.scaleX(cornerWidth), cornerHeight, srcX, 41 - cornerHeight, cornerWidth, cornerHeight, 37, 87);
            g.setFlip(2);
            TextUtil.drawScaledImage(g, frame, left + innerWidth - TextUtil.scaleX(cornerWidth), top, TextUtil.scaleX(cornerWidth), cornerHeight, srcX, 41 - cornerHeight, cornerWidth, cornerHeight, 37, 87);
            g.setFlip(0);
            TextUtil.drawScaledImage(g, frame, left + innerWidth - TextUtil.scaleX(cornerWidth), top + (innerHeight - cornerHeight), TextUtil.scaleX(cornerWidth), cornerHeight, srcX, 41 - cornerHeight, cornerWidth, cornerHeight, 37, 87);
         }

         // Tall panels get stretched side edges between the corners
         if (innerHeight > 82) {
            // The two corners take up at most 41 rows each, so any height beyond 82 is filled by
            // stretching one source row from column 21 down each side.
            int sideHeight = innerHeight - 82;
            g.setFlip(1);
            TextUtil.drawScaledImage(g, frame, left, top + 41, TextUtil.scaleX(edgeWidth), sideHeight, 21, 0, edgeWidth, 1, 37, 87);
            g.setFlip(0);
            TextUtil.drawScaledImage(g, frame, left + innerWidth - TextUtil.scaleX(edgeWidth), top + 41, TextUtil.scaleX(edgeWidth), sideHeight, 21, 0, edgeWidth, 1, 37, 87);
         }

      }
   }
}
