/*
 * Runnable that ConsumeTask posts to its handler, so the batch listener gets the purchases and
 * their results on the handler's thread instead of the worker's.
 */
package unnamed;

import java.util.List;

class ConsumeBatchNotifier implements Runnable {
    final ConsumeTask task;
    final List results;

    ConsumeBatchNotifier(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.batchListener.onBatchConsume(this.task.purchases, this.results);
    }
}
