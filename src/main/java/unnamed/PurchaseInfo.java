package unnamed;

/**
 * A purchase request of the older billing service: the product and the payload sent with it.
 */
public class PurchaseInfo
{
    public final String productId;
    public final String developerPayload;

    public PurchaseInfo(String productId, String developerPayload) {
        this.productId = productId;
        this.developerPayload = developerPayload;
    }
}
