/*
 * Runs one inventory refresh, meant for a background thread. It pages through the owned items,
 * verifying each signature, then may fetch store details for the owned SKUs plus moreSkus. run
 * then ends the client's async operation and posts the result to listener on the handler's thread,
 * unless the client was disposed or there is no listener. The listener gets the inventory only
 * when the final code is 0, and null otherwise.
 */
package app.billing.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the owned in-app items (and, if asked, their store details) off the main thread, ends
 * the client's async operation and posts the result to the listener through the handler.
 */
public class QueryInventoryWorker implements Runnable {
    public final BillingClient client;
    public final boolean querySkuDetails;
    public final List<String> moreSkus;
    public final BillingClient.QueryInventoryListener listener;
    public final Handler handler;

    public QueryInventoryWorker(BillingClient client, boolean querySkuDetails, List<String> moreSkus,
            BillingClient.QueryInventoryListener listener, Handler handler) {
        this.client = client;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    public void run() {
        Inventory inventory = new Inventory();
        BillingResult result;
        try {
            int response = queryPurchases(inventory);
            if (response == 0 && querySkuDetails) {
                response = querySkuDetails(inventory);
            }
            result = new BillingResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
        } catch (RemoteException e) {
            result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
        } catch (Exception e) {
            // Any other exception, such as a JSON parse error from Purchase or from the details
            // list, becomes -1002.
            result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        final BillingResult finalResult = result;
        // A partial inventory, such as one built before a bad signature gave -1003, is never
        // passed on.
        final Inventory finalInventory = result.responseCode == 0 ? inventory : null;
        // Runs before the post and even for a disposed client, so the async guard is released once
        // a refresh finishes.
        client.flagEndAsync();
        if (!client.disposed && listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            });
        }
    }

    /** Adds each owned item whose signature holds; any that does not fails the query (-1003). */
    int queryPurchases(Inventory inventory) throws Exception {
        boolean verificationFailed = false;
        String continueToken = null;
        // The store pages its answer; each page's INAPP_CONTINUATION_TOKEN is sent back for the
        // next page until it is absent or empty.
        do {
            Bundle owned = client.service.getPurchases(3, client.context.getPackageName(), "inapp", continueToken);
            int response = client.getResponseCodeFromBundle(owned);
            if (response != 0) {
                return response;
            }
            // All three lists must be on every page, or the query stops with -1002.
            if (!owned.containsKey("INAPP_PURCHASE_ITEM_LIST") || !owned.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                return -1002;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                if (client.verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i));
                    inventory.purchases.put(purchase.sku, purchase);
                } else {
                    client.logError("Purchase signature verification FAILED for an owned item.");
                    // A bad signature does not stop the loop: the other items are still added, but
                    // the query ends with -1003.
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return verificationFailed ? -1003 : 0;
    }

    /** Asks the store for the details of the owned SKUs and of moreSkus. */
    int querySkuDetails(Inventory inventory) throws Exception {
        // SKUs in moreSkus that are also owned appear twice in the request.
        ArrayList<String> skus = new ArrayList<String>(inventory.purchases.keySet());
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        // With nothing to ask for, no service call is made and the step succeeds.
        if (skus.isEmpty()) {
            return 0;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = client.service.getSkuDetails(3, client.context.getPackageName(), "inapp", query);
        if (!details.containsKey("DETAILS_LIST")) {
            int response = client.getResponseCodeFromBundle(details);
            // A bundle without DETAILS_LIST still fails: with its own code if nonzero, or -1002 if
            // the code is 0.
            return response != 0 ? response : -1002;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            // Details are keyed by their productId; an entry without one throws, and the whole
            // refresh becomes -1002.
            inventory.skuDetails.put(new org.json.JSONObject(json).getString("productId"), json);
        }
        return 0;
    }
}
