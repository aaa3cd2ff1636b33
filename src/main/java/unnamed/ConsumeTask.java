/*
 * Background job that consumes each purchase in turn through InventoryService and gathers one
 * BillingResult per purchase, in purchase order. Afterwards it disposes the service and, while the
 * service's disposed flag is false, posts the results through the handler to the single listener,
 * the batch listener, or both, whichever is non-null.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

class ConsumeTask implements Runnable {
    final InventoryService service;
    final List purchases;
    final PurchaseConsumeListener listener;
    final Handler handler;
    final BatchConsumeListener batchListener;

    ConsumeTask(InventoryService service, List purchases, PurchaseConsumeListener listener, Handler handler, BatchConsumeListener batchListener) {
        this.service = service;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
        this.batchListener = batchListener;
    }

    @Override // java.lang.Runnable
    public void run() {
        List responses = new ArrayList();
        for (Purchase purchase : (List<Purchase>) this.purchases) {
            try {
                this.service.consume(purchase);
                // Code 0 marks success; a failed purchase adds the result carried by its exception
                // instead, so one failure does not stop the rest.
                responses.add(new BillingResult(0, "Successful consume of sku " + purchase.getSku()));
            } catch (BillingException e) {
                responses.add(e.getResult());
            }
        }
        this.service.dispose();
        if (!this.service.disposed && this.listener != null) {
            this.handler.post(new ConsumeResultNotifier(this, responses));
        }
        if (!this.service.disposed && this.batchListener != null) {
            this.handler.post(new ConsumeBatchNotifier(this, responses));
        }
    }
}
