/*
 * Callback for a batch consume, giving the purchases and the BillingResults built for them.
 */
package unnamed;

import java.util.List;

public interface BatchConsumeListener {
    void onBatchConsume(List purchases, List results);
}
