/*
 * Connects to the in-app billing service, queries the inventory once setup succeeds, and tracks a
 * single premium product. The constructor builds a BillingClient and binds the service. The setup
 * listener then starts a QueryInventoryWorker thread whose result reaches inventoryListener, which
 * stores the premium flag in the application's settings and reports a StartupResult.
 * purchaseListener checks a finished purchase's payload and product id and reports a
 * PurchaseResult. Both listeners report through the same PremiumCallback, which is the hosting
 * activity itself.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

import app.billing.client.BillingClient;
import app.billing.client.BillingResult;
import app.billing.client.BillingServiceConnection;
import app.billing.client.Inventory;
import app.billing.client.Purchase;
import app.billing.client.QueryInventoryWorker;

public class PremiumManager {
    public final Activity activity;
    public final OfflineNavigatorApplication app;
    public BillingClient helper;
    /**
     * Becomes true only when billing setup returns response code 0, and nothing here resets it.
     */
    public boolean ready = false;
    public PremiumCallback callback;
    /**
     * Must hold the payload that was sent with the purchase, because purchaseListener reports
     * PurchaseBadPayload when the returned payload differs.
     */
    public String payloadToken = "";

    public enum StartupResult {
        StartedUpError,
        StartedUpIsPremium,
        StartedUpNotPremium
    }

    public enum PurchaseResult {
        NotPurchased,
        Purchased,
        PurchaseBadPayload,
        PurchaseError,
        PurchaseCancelled
    }

    public interface PremiumCallback {
        void onStartupResult(StartupResult result);
        void onPurchaseResult(PurchaseResult result);
    }

    public PremiumManager(Activity activity) {
        this.activity = activity;
        // The activity has to implement PremiumCallback, or this cast throws ClassCastException
        // before any billing work starts.
        this.callback = (PremiumCallback)activity;
        this.app = (OfflineNavigatorApplication)activity.getApplication();

        this.helper = new BillingClient(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        this.helper.verifyReady();
        this.helper.debugLog = true;
        this.helper.logTag = "navOff";

        BillingClient.SetupFinishedListener setupListener = new BillingClient.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                boolean error = false;
                // Any response code other than 0 counts as a failed setup: ready stays false, no
                // inventory query starts, and no startup result is ever reported.
                if (result.responseCode != 0) {
                    error = true;
                }
                if (!error) {
                    ready = true;
                    // query the inventory on a worker thread; the result is posted back through this handler
                    Handler handler = new Handler();
                    helper.verifyReady();
                    helper.startAsyncOperation("queryInventory");
                    helper.logDebug("refresh inventory");
                    // The worker is given inventoryListener, so the query result ends up in
                    // onQueryInventoryFinished below.
                    new Thread(new QueryInventoryWorker(helper, true, null, inventoryListener, handler)).start();
                }
            }
        };

        // connect to the in-app billing service
        helper.verifyReady();
        // Setup may run only once per BillingClient; a second attempt throws here instead of
        // binding twice.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        if (helper.debugLog) {
            Log.d(helper.logTag, "Starting in-app billing setup.");
        }
        helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds only when some service answers the billing intent; the setup listener then runs
        // from the BillingServiceConnection once the binding is up.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, 1);
        } else {
            // no billing service: setup ends with response code 3, which is not a success
            int responseCode = 3;
            String message = "Billing service unavailable on device.";
            if (message.trim().length() == 0) {
                BillingClient.describeResponse(responseCode);
            } else {
                new StringBuilder(message).append(" (response: ").append(BillingClient.describeResponse(responseCode))
                        .append(")").toString();
            }
            // This is never true here because responseCode is 3, so with no billing service the
            // constructor returns with ready false and no callback.
            if (responseCode == 0) {
                ready = true;
                Handler handler = new Handler();
                helper.verifyReady();
                helper.startAsyncOperation("queryInventory");
                helper.logDebug("refresh inventory");
                new Thread(new QueryInventoryWorker(helper, true, null, inventoryListener, handler)).start();
            }
        }
    }

    /**
     * Turns the inventory result into the stored premium flag. A nonzero response code or a null
     * inventory yields StartedUpError and leaves the settings untouched. Otherwise isPremium
     * becomes 1 only when the premium product is present and in STATE_PURCHASED, and 0 in every
     * other case, and it is saved before the callback.
     */
    public BillingClient.QueryInventoryListener inventoryListener = new BillingClient.QueryInventoryListener() {
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            boolean error = false;
            if (result.responseCode != 0) {
                error = true;
            } else if (inventory == null) {
                error = true;
            }

            if (!error) {
                boolean premiumPurchased = false;
                Purchase premiumPurchase = inventory.getPurchase("com.pelbevik.offlinenavigator.premium_navoff");
                if (premiumPurchase == null) {
                    app.settingsHelper.isPremium = 0;
                } else {
                    if (premiumPurchase.purchaseState == Purchase.STATE_PURCHASED) {
                        premiumPurchased = true;
                    }
                    app.settingsHelper.isPremium = premiumPurchased ? 1 : 0;
                }
                app.settingsHelper.save(activity);
                // The reported result comes from isPremiumEnabled() after the save, not straight
                // from premiumPurchased.
                callback.onStartupResult(app.settingsHelper.isPremiumEnabled() ? StartupResult.StartedUpIsPremium : StartupResult.StartedUpNotPremium);
            } else {
                callback.onStartupResult(StartupResult.StartedUpError);
            }
        }
    };

    /**
     * Maps a finished purchase to a PurchaseResult. With code 0, a matching payload and the
     * premium id, the result is Purchased and isPremium 1 is stored. Code 0 with a different
     * payload gives PurchaseBadPayload. Code -1005 gives PurchaseCancelled. Any other nonzero code
     * leaves PurchaseError.
     */
    public BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            PurchaseResult purchaseResult = PurchaseResult.PurchaseError;

            if (helper == null) {
                callback.onPurchaseResult(purchaseResult);
                return;
            }

            boolean error = false;
            if (result.responseCode != 0) {
                error = true;
            }
            if (!error) {
                // the developer payload has to match the one sent with the purchase
                if (info == null || !info.developerPayload.equals(payloadToken)) {
                    error = true;
                    purchaseResult = PurchaseResult.PurchaseBadPayload;
                }
            }
            if (!error) {
                if (info.sku.equals("com.pelbevik.offlinenavigator.premium_navoff")) {
                    error = false;
                    purchaseResult = PurchaseResult.Purchased;
                    app.settingsHelper.isPremium = 1;
                    app.settingsHelper.save(activity);
                } else {
                    // invalid purchase
                    error = true;
                    purchaseResult = PurchaseResult.PurchaseError;
                }
            }
            // Only a -1005 code changes the outcome here, and because that code is nonzero, the
            // payload and id checks never ran for it.
            if (error) {
                // -1005: purchase cancelled by the user
                if (result.responseCode == -1005) {
                    purchaseResult = PurchaseResult.PurchaseCancelled;
                }
            }
            callback.onPurchaseResult(purchaseResult);
        }
    };
}
