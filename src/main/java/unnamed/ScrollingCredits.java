/*
 * Credits text that scrolls upward. setText wraps the text to the screen width minus a margin.
 * show places the first line just below the bottom of the view, and each draw moves the text up by
 * scrollStep. isScrolling reports false once the last line has passed above the top.
 */
package unnamed;

public class ScrollingCredits extends NotifyingComponent {
   private float scrollOffset;
   private String[] textLines = null;
   private String[][] labels = ViewStrings.getStrings(21);
   private int viewHeight;
   private float scrollStep;
   private int lineHeight;
   private float baseScrollStep;

   public ScrollingCredits() {
      this.viewHeight = Screen2.getHeight();
      this.lineHeight = TextUtil.scaleX(4);
      this.baseScrollStep = 1.5F;
   }

   public void setText(String text) {
      // The wrap width leaves 12 scaled units on each side, matching the x position used in draw.
      this.textLines = TextUtil.wrapText(text, Screen2.getWidth() - TextUtil.scaleX(24));
   }

   public void show() {
      // The offset starts at the view height, so the first line begins just below the screen.
      this.scrollOffset = (float)this.viewHeight;
      this.scrollStep = this.baseScrollStep;
      this.enabled = true;
      super.show();
      TextUtil.setScreenTexts("", this.labels[0][0]);
   }

   protected void draw(Graphics g) {
      if (this.textLines != null) {
         for(int line = 0; line < this.textLines.length; ++line) {
            int rowHeight = Theme.defaultFont.getLineHeight() + this.lineHeight;
            int y = line * rowHeight + (int)this.scrollOffset;
            // Only lines inside the visible area are drawn
            if (0 - rowHeight < y && y < this.viewHeight) {
               TextUtil.drawOutlinedText(this.textLines[line], TextUtil.scaleX(12), y + Theme.defaultFont.getAscent(), Theme.WHITE, Theme.DARK_OLIVE, g);
            }
         }

         // The offset advances once per draw call, so the scroll speed depends on the frame rate:
         // 1.5 pixels per frame normally, and 15 while the key is held.
         this.scrollOffset -= this.scrollStep;
      }

   }

   protected void processInput() {
      // Holding key 22 scrolls ten times faster
      if (InputState.instance.isHeld(22)) {
         this.scrollStep = this.baseScrollStep * 10.0F;
      } else {
         this.scrollStep = this.baseScrollStep;
      }

   }

   public boolean isScrolling() {
      // Scrolling lasts until the last line has left the top of the view
      return this.textLines == null || !(this.scrollOffset < (float)(-(this.textLines.length * (Theme.defaultFont.getLineHeight() + this.lineHeight))));
   }
}
