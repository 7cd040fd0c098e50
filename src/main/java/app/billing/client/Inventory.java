package app.billing.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU, and the store's details (JSON) of the SKUs that were asked for.
 */
public class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    public final Map<String, String> skuDetails = new HashMap<String, String>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
