/*
 * Runnable that InventoryRefreshTask posts to its handler, so the listener receives the query's
 * result and inventory on the handler's thread.
 */
package unnamed;

class InventoryRefreshNotifier implements Runnable {
    final InventoryRefreshTask task;
    final BillingResult result;
    final Inventory inventory;

    InventoryRefreshNotifier(InventoryRefreshTask task, BillingResult result, Inventory inventory) {
        this.task = task;
        this.result = result;
        this.inventory = inventory;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onInventory(this.result, this.inventory);
    }
}
