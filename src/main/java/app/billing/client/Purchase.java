package app.billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: the signed purchase data (JSON) and its
 * signature.
 */
public class Purchase {
    public static final int STATE_PURCHASED = 0;

    public final String itemType;
    public final String originalJson;
    public final String signature;
    public final String sku;
    public final int purchaseState;
    public final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
    }
}
