/*
 * A selection list that also carries a set of widgets keyed by id. These widgets are drawn with
 * the list's alpha and take input in place of its rows. Their visibility follows the list through
 * show, suspend and hide. Clicking a widget reports its id through the same event type that a row
 * selection uses.
 */
package unnamed;

public class EntryList extends SelectionList {
   private ChildList entries;

   public EntryList(Object[] items, int x, int y, int width, Placement renderer, int style) {
      super(items, x, y, width, renderer, style);
      this.entries = new ChildList();
      this.entries.setCapacity(10);
   }

   protected void refreshItems() {
      // The extra widgets are released before the base class rebuilds its rows; callers re-add
      // them with insertEntry.
      this.entries.releaseAll();
      super.refreshItems();
   }

   public void insertEntry(Widget widget, int id) {
      this.entries.add(id, widget);
   }

   public void show() {
      super.show();
      this.entries.setVisible(true);
   }

   protected void draw(Graphics g) {
      // Every widget is faded by the same amount as the list itself.
      int alpha = this.withAlpha(255);

      for(int i = 0; i < this.entries.getCount(); ++i) {
         ChildEntry entry = this.entries.getEntry(i);
         entry.widget.setAlpha(alpha);
         entry.widget.render(g);
      }

   }

   /**
    * In the touch layout the list's own buttons take the input in place of its rows.
    */
   @Override
   public void handleInput() {
      EffectSlot[] slots = EffectSlot.getSlots();

      // Only the first slot is polled
      for(int s = 0; s < 1; ++s) {
         EffectSlot slot = slots[s];

         for(int i = 0; i < this.entries.getCount(); ++i) {
            ChildEntry entry = this.entries.getEntry(i);
            if (entry.widget.isEnabled()) {
               int result = entry.widget.handleInput(slot);
               // The first enabled widget that returns a non-zero result consumes the input. Only
               // result 1 counts as a choice, and any other non-zero result just stops the scan
               // without firing an event.
               if (result != 0) {
                  if (result == 1) {
                     this.fireEvent(1, entry.id);
                  }

                  return;
               }
            }
         }
      }

      // Back is checked only when no widget consumed the input, and it fires event 4.
      if (InputState.instance.isBackPressed()) {
         this.fireEvent(4, 0);
      }

   }

   public void suspend() {
      super.suspend();
      // This check is needed because entries is only assigned after the superclass constructor
      // returns.
      if (this.entries != null) {
         this.entries.setVisible(false);
      }

   }

   public void hide() {
      super.hide();
      this.entries.setVisible(false);
   }
}
