// Stand-in for the Play Store's In-app Billing v3 service (package com.android.vending), bound the
// way Robolectric lets a host bind a service. Billing is supported and nothing is owned (unpaid);
// a buy request answers that the purchase did not complete. Only a test's own call to
// recordPurchase makes an item owned; the stand-in cannot sign it with the app's key.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /** Purchase data of the owned items, all of type "inapp". */
    public final ArrayList<JSONObject> owned = new ArrayList<JSONObject>();

    /** Makes the billing service's bind intent resolve and bind to a new stand-in. */
    public static StandInBillingService install(Application app) {
        StandInBillingService service = new StandInBillingService();
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** A test's own call: the item becomes owned by packageName. Returns its purchase data. */
    public String recordPurchase(String packageName, String sku, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject().put("orderId", "standin." + owned.size()).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token." + sku);
        owned.add(purchase);
        return purchase.toString();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 6); // error: no purchase can complete here
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : owned) {
            if ("inapp".equals(type) && packageName.equals(purchase.optString("packageName"))) {
                items.add(purchase.optString("productId"));
                data.add(purchase.toString());
                signatures.add(""); // unsigned: the stand-in holds no key of the app
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
