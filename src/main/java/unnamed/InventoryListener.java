/*
 * Callback for an inventory query: the result, and the inventory, which is null when the query
 * threw.
 */
package unnamed;

public interface InventoryListener {
    void onInventory(BillingResult result, Inventory inventory);
}
