/*
 * Callback for a purchase flow, giving its BillingResult and the purchase.
 */
package unnamed;

public interface PurchaseListener {
    void onPurchaseResult(BillingResult result, Purchase purchase);
}
