/*
 * Callback for consuming a single purchase, giving that purchase and its BillingResult.
 */
package unnamed;

public interface PurchaseConsumeListener {
    void onConsumeResult(Purchase purchase, BillingResult result);
}
