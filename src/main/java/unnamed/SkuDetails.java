/*
 * Parses one product's JSON into its id, type, price, title and description, and keeps the raw
 * text for toString; itemType is given by the caller, not read from the JSON.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // Malformed JSON makes the constructor throw JSONException; missing keys become empty
        // strings, because optString is used.
        JSONObject object = new JSONObject(this.json);
        this.productId = object.optString("productId");
        this.type = object.optString("type");
        this.price = object.optString("price");
        this.title = object.optString("title");
        this.description = object.optString("description");
    }

    public String getProductId() {
        return this.productId;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
