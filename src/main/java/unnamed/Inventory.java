/*
 * In-memory store of SKU details keyed by product id and of purchases keyed by SKU, filled through
 * the package-private add methods and read through the public getters; adding a second entry under
 * the same key replaces the first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map skuDetailsMap = new HashMap();
    Map purchaseMap = new HashMap();

    Inventory() {
    }

    public List getAllPurchases() {
        // Returns a new list, so callers can change it without touching the map; its order follows
        // the HashMap and is unspecified.
        return new ArrayList(this.purchaseMap.values());
    }

    public Purchase getPurchase(String sku) {
        return (Purchase) this.purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails) this.skuDetailsMap.get(sku);
    }

    /**
     * Collects the SKUs of stored purchases whose item type equals itemType exactly; the list is
     * empty when none match.
     */
    List getProductIdsByType(String itemType) {
        ArrayList arrayList = new ArrayList();
        for (Purchase purchase : (Collection<Purchase>) this.purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                arrayList.add(purchase.getSku());
            }
        }
        return arrayList;
    }

    void addSkuDetails(SkuDetails details) {
        this.skuDetailsMap.put(details.getProductId(), details);
    }

    void addPurchase(Purchase purchase) {
        this.purchaseMap.put(purchase.getSku(), purchase);
    }
}
