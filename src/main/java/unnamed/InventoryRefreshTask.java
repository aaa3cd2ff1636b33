/*
 * Background job that queries the inventory through InventoryService, passing the reload flag and
 * the SKU list, then disposes the service and posts the outcome to the listener through the
 * handler.
 */
package unnamed;

import android.os.Handler;

import java.util.List;

class InventoryRefreshTask implements Runnable {
    final InventoryService service;
    final boolean reload;
    final List skus;
    final InventoryListener listener;
    final Handler handler;

    InventoryRefreshTask(InventoryService service, boolean reload, List skus, InventoryListener listener, Handler handler) {
        this.service = service;
        this.reload = reload;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Starts as success (code 0) and is replaced by the exception's result on failure, in
        // which case inv stays null.
        BillingResult result = new BillingResult(0, "Inventory refresh successful.");
        Inventory inv = null;
        try {
            inv = this.service.queryInventory(this.reload, this.skus);
        } catch (BillingException e) {
            result = e.getResult();
        }
        this.service.dispose();
        if (!this.service.disposed && this.listener != null) {
            this.handler.post(new InventoryRefreshNotifier(this, result, inv));
        }
    }
}
