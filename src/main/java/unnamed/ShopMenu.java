/*
 * A MenuScreen2 screen driven by a three-state machine. State 0 uses the base menu. State 1 waits
 * until no loading task is running and then reads and clears the server-busy flag. If the flag was
 * set, the screen moves to state 2, where it registers a PacketDelegate with TuusinManager and
 * waits, on each activate, for that delegate to be removed before returning to state 0. Choosing
 * the first option of the secondary dialog enters state 1 and submits a shop-item detail request.
 */
package unnamed;

public class ShopMenu extends MenuScreen2 {
   private int state;
   private PacketDelegate panel = null;

   public ShopMenu() {
      this.moveToFront(0);
   }

   private void moveToFront(int state) {
      // The old state is exited before the new one is entered. Only leaving state 2 has work to
      // do: it drops the panel reference.
      switch(this.state) {
      case 2:
         this.clearPanel();
         break;
      default:
         break;
      }

      this.state = state;
      switch(this.state) {
      case 2:
         this.showPanel();
         break;
      default:
         break;
      }
   }

   private void buildSidebar() {
      // While a loading task runs, nothing changes and the screen stays in state 1, so the check
      // repeats on the next activate.
      if (!DojaSystem.instance.hasLoadingTask()) {
         boolean busy = ServerProtocol.isBusy();
         // The busy flag is read and then cleared in one step, so a given busy signal is acted on
         // only once.
         ServerProtocol.clearBusy();
         if (busy) {
            this.pendingAction = true;
            this.pendingDelete = true;
            this.dirty = true;
         }

         this.moveToFront(busy ? 2 : 0);
      }
   }

   private void showPanel() {
      this.panel = new PacketDelegate(70, null);
      TuusinManager.instance.add(this.panel);
   }

   private void checkPanelClosed() {
      if (!TuusinManager.instance.contains(this.panel)) {
         this.moveToFront(0);
      }
   }

   private void clearPanel() {
      this.panel = null;
   }

   public void onChange(Component source, int type, int value) {
      // Input is ignored while pendingAction or dirty is set; buildSidebar sets both when the
      // server was busy.
      if (!this.pendingAction && !this.dirty) {
         super.onChange(source, type, value);
      }
   }

   protected void cancelPopup() {
      // Index 0 moves to state 1, queues request 14 with the shopitem_detail tag, and then runs
      // the base cancel. Any other index just hides the dialog.
      if (this.secondaryDialog.getIndex() == 0) {
         this.reloadAfterAction();
         String[] request = new String[]{ServerProtocol.requestTag + "&l=shopitem_detail&ino=13", "", "", "", ""};
         RequestQueue.getInstance().submit(14, request);
         super.cancelPopup();
      } else {
         this.secondaryDialog.hide();
      }

   }

   public void activate() {
      switch(this.state) {
      case 0:
         super.activate();
         break;
      case 1:
         this.buildSidebar();
         break;
      case 2:
         this.checkPanelClosed();
      }

   }

   public void refresh() {
      // A refresh always drops back to state 0, clearing any pending panel, before the base
      // refresh runs.
      this.moveToFront(0);
      super.refresh();
   }

   public void reloadAfterAction() {
      this.moveToFront(1);
   }
}
