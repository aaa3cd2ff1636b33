/*
 * Wraps one store purchase. The item type, the signed json and its signature are kept exactly as
 * given. The order id, product id and token are read from the json once, in the constructor, so
 * every getter only returns a stored field.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the signed purchase data (json) and its signature.
 */
public class Purchase {
    final String itemType;
    final String signedData;
    final String signature;
    final String orderId;
    final String sku;
    final String token;

    /**
     * Malformed json throws JSONException.
     */
    public Purchase(String itemType, String signedData, String signature) throws JSONException {
        this.itemType = itemType;
        this.signedData = signedData;
        this.signature = signature;
        JSONObject object = new JSONObject(signedData);
        // The one-argument optString gives an empty string, not null, when a key is missing, so a
        // purchase without an order id still builds.
        this.orderId = object.optString("orderId");
        this.sku = object.optString("productId");
        // A "token" key is used first and "purchaseToken" only when "token" is absent. With
        // neither key the token is empty.
        this.token = object.optString("token", object.optString("purchaseToken"));
    }

    /**
     * "inapp" or "subs".
     */
    public String getItemType() {
        return this.itemType;
    }

    public String getType() {
        return this.itemType;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getSku() {
        return this.sku;
    }

    public String getToken() {
        return this.token;
    }

    public String getSignedData() {
        return this.signedData;
    }

    public String getSignature() {
        return this.signature;
    }

    /**
     * The signed data, encoded for a form body.
     */
    public String getReceiptData() throws UnsupportedEncodingException {
        // Form encoding with UTF-8 escapes the json's punctuation, so a brace becomes %7B and a
        // space becomes a plus.
        return URLEncoder.encode(this.signedData, "UTF-8");
    }
}
