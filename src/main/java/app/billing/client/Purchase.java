package app.billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data (JSON) that the billing service reports.
 */
public class Purchase {
    public static final int STATE_PURCHASED = 0;

    public final String sku;
    public final int purchaseState;
    public final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
    }
}
