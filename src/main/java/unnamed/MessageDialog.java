/*
 * A vertical menu placed against the right edge of the screen. Moving the cursor fills the shared
 * world scroll-text box with the option lines for that row. When helpFile is given, the last row
 * is set apart by an extra gap, and choosing it opens a text panel loaded from that file. The
 * dialog adds itself to the supplied container once it is built.
 */
package unnamed;

public class MessageDialog extends SelectionList implements MenuListener {
   public boolean closable;
   public String[][] options;
   public ScrollingText messageBox;
   private ItemList2 textPanel;

   /**
    * options is indexed by cursor position, so it needs one line array for each label.
    */
   public MessageDialog(String[] labels, String[][] options, String helpFile, DialogOwner container, MenuListener listener) {
      this.closable = true;
      this.options = options;
      this.messageBox = WorldScreen.instance.scrollText;
      int rowSpacing = TextUtil.scaleX(18);
      LabelWindow[] items = new LabelWindow[labels.length];
      BorderedBackgroundRenderer background = new BorderedBackgroundRenderer();

      for(int i = 0; i < items.length; ++i) {
         items[i] = new LabelWindow(null, labels[i], null, TextUtil.scaleX(114));
         items[i].setRenderer(background);
         // Each row sits rowSpacing below the previous one, so row i starts at i times 18 scaled
         // units.
         items[i].posY = i * rowSpacing;
         items[i].focused = true;
      }

      super.setupList(items, null, null, null);
      this.childrenRelative = true;
      this.initLayout();
      this.cursorStyle = -1;
      this.setPosition(Screen2.getWidth() - TextUtil.scaleX(108), (Screen2.getHeight() - TextUtil.scaleX(240)) / 2 + TextUtil.scaleX(22));
      this.setMargins(4, 8, 3, 0);
      this.addListener(this);
      if (helpFile != null) {
         // Leave a gap before the last item and show the help text panel
         items[items.length - 1].posY += rowSpacing;
         this.height += rowSpacing;
         PanelBorder border = new PanelBorder();
         border.setBounds(TextUtil.scaleX(15), TextUtil.scaleX(15), TextUtil.scaleX(28), TextUtil.scaleX(28));
         this.textPanel = new ItemList2(34, 15, border);
         this.textPanel.setPosition((Screen2.getWidth() - this.textPanel.getWidth()) / 2, Screen2.getHeight() - (Screen2.getHeight() - TextUtil.scaleX(240)) / 2 - this.textPanel.getHeight() - TextUtil.scaleX(1));
         this.textPanel.setMargins(4, 4, 3, 0);
         this.addChild(this.textPanel);
         // Each line of the help file becomes one white line in the panel.
         String[] lines = TextUtil.readLinesFrom("ui/txt/" + helpFile, ResourceLoader.getInstance());

         for(int i = 0; i < lines.length; ++i) {
            this.textPanel.appendString(lines[i], Theme.WHITE);
         }
      }

      this.addListener(listener);
      container.addChild(this);
   }

   public void onChange(Component source, int type, int value) {
      if (source == this) {
         if (type == 4) {
            // When closable is false, a back action leaves the scroll-text box open.
            if (this.closable) {
               this.messageBox.close();
            }
         } else if (type == 1) {
            // Choosing the last row opens the help panel only when one was built. Any other
            // selection is left to the external listener.
            if (this.textPanel != null && this.getIndex() == this.getItemCount() - 1) {
               this.textPanel.show();
               this.messageBox.close();
            }
         } else if (type == 2 || type == 6) {
            // On a cursor move (type 2) or type 6, the box is reopened if needed and then
            // refilled, so it always shows only the current row's lines.
            if (this.messageBox.isClosed()) {
               this.messageBox.show();
            }

            this.messageBox.clear();
            this.messageBox.appendLines(this.options[this.getCursorIndex()], Theme.WHITE);
            Screen2.getInstance().sendEvent(1, "");
         }
      }

   }
}
