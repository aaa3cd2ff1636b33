package unnamed;

/**
 * Returns true to keep a purchase, false to reject it.
 */
public interface PurchaseFilter {
    /**
     * accept or reject purchase
     * @param p purchase
     */
    boolean accept(Purchase p);
}
