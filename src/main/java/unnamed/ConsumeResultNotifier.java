/*
 * Runnable posted by ConsumeTask that reports only the first purchase and its result to the
 * single-purchase listener, on the handler's thread; get(0) throws if either list is empty.
 */
package unnamed;

import java.util.List;

class ConsumeResultNotifier implements Runnable {
    final ConsumeTask task;
    final List results;

    ConsumeResultNotifier(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.listener.onConsumeResult((Purchase) this.task.purchases.get(0), (BillingResult) this.results.get(0));
    }
}
