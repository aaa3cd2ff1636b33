/*
 * Replays stored purchase-state rows on a timer. Each run bumps the service's retry counter and
 * hands one stored row to the service. While rows remain, it reposts itself on the service's
 * handler every 60 seconds. Starting from zero, runs one to four reschedule, and the fifth resets
 * the counter and stops, as does any run that finds no rows.
 */
package unnamed;

import com.asobimo.ASPurchase.BillingService;

public class BillingRetryRunnable implements Runnable {
    final BillingService billingService;
    private final BillingService billingContext;
    public BillingRetryRunnable(BillingService s, BillingService obj) {
        billingService = s;
        billingContext = obj;
    }

    @Override
    public void run() {
        BillingService.setRetryCount(billingService, BillingService.getRetryCount(billingService) + 1);
        if (PurchaseStateHelper.dispatchStoredPurchases(billingContext, billingContext) > 0)
        {
            if (BillingService.getRetryCount(billingService) < 5) {
                BillingService.getHandler(billingService).postDelayed(this, 60000L);
            }
            else {
                BillingService.setRetryCount(billingService, 0);
            }
        }
        else
            BillingService.setRetryCount(billingService, 0);
    }
}
