/*
 * Wraps the store's in-app billing service for one app. A BillingServiceConnection fills service
 * and sets setupDone, and only then may a purchase or inventory query run. startAsyncOperation and
 * flagEndAsync allow one such operation at a time. A purchase ends in handleActivityResult, which
 * matches requestCode, reads the returned intent and hands a BillingResult and Purchase to
 * purchaseListener. A purchase counts only when verifyPurchase confirms its SHA1withRSA signature
 * with the app's public key; codes from -1001 down are the client's own.
 */
package app.billing.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's client of the store's In-app Billing service (API version 3). Callers connect it
 * through a BillingServiceConnection, then query the inventory or launch a purchase. Every
 * purchase the store reports is checked against the app's public key before it is believed.
 */
public class BillingClient {
    public boolean debugLog = false;
    public String logTag = "BillingClient";
    public boolean setupDone = false;
    public boolean disposed = false;
    /**
     * Set by startAsyncOperation and cleared by flagEndAsync; asyncOperation names the running
     * operation for error messages and is empty when none runs.
     */
    public boolean asyncInProgress = false;
    public String asyncOperation = "";
    public Context context;
    /**
     * Filled when the connection reports the service bound and set back to null when it
     * disconnects.
     */
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    /**
     * handleActivityResult answers only a result carrying this code and returns false for any
     * other.
     */
    public int requestCode;
    public String purchasingItemType;
    public PurchaseFinishedListener purchaseListener;
    public final String signatureBase64;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * Keeps the application context rather than the one passed in; the key is stored as given and
     * decoded only when a purchase is checked.
     */
    public BillingClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void verifyReady() {
        if (disposed) {
            throw new IllegalStateException("IAB helper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws instead of queueing when another operation runs, so each successful call needs a
     * later flagEndAsync or every following start fails.
     */
    public void startAsyncOperation(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Response code of a service answer; a missing code means success. */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle or an absent code counts as 0, and any Number is narrowed to int, so a
        // code of 7 gives 7; a value of any other type throws.
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        } else if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        logError("Unexpected type for bundle response code: " + o.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    /** True when the signature is the app key's signature of the purchase data. */
    public boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            // The key is rebuilt from signatureBase64 on every call; any exception here or in the
            // check below, such as bad Base64, ends in false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * Takes the store's answer to the purchase launched under requestCode. Returns false for any
     * other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        verifyReady();
        checkSetupDone("handleActivityResult");
        // The async operation ends before the outcome is judged, so a matched result frees the
        // client for the next operation even when it is a failure.
        flagEndAsync();
        BillingResult result;
        Purchase purchase = null;
        // Branch order: no intent gives -1002; RESULT_OK with code 0 parses and verifies;
        // RESULT_OK with another code passes it on, e.g. 7; RESULT_CANCELED gives -1005; anything
        // else -1006.
        if (data == null) {
            result = new BillingResult(-1002, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && getResponseCodeFromBundle(data.getExtras()) == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                purchase = new Purchase(purchaseData);
                // Purchase data that parses but fails verification is dropped and reported as
                // -1003.
                if (verifyPurchase(purchaseData, dataSignature)) {
                    result = new BillingResult(0, "Success");
                } else {
                    purchase = null;
                    result = new BillingResult(-1003, "Signature verification failed");
                }
            } catch (Exception e) {
                purchase = null;
                result = new BillingResult(-1002, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new BillingResult(getResponseCodeFromBundle(data.getExtras()), "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(-1005, "User canceled.");
        } else {
            result = new BillingResult(-1006, "Unknown purchase response.");
        }
        // With no listener the outcome goes nowhere, but true is still returned because the
        // request code matched.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void logDebug(String msg) {
        if (debugLog) {
            Log.d(logTag, msg);
        }
    }

    public void logError(String msg) {
        Log.e(logTag, "In-app billing error: " + msg);
    }

    /**
     * Codes of -1000 and below index the client table by their distance from -1000: -1003 gives
     * index 3 and its entry, while -1009 is past the nine entries and gives "-1009:Unknown IAB
     * Helper Error". Codes 0 to 8 index the store table, so 7 gives "7:Item Already Owned", and 9
     * gives "9:Unknown".
     */
    public static String describeResponse(int code) {
        String[] store = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] client = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
        if (code <= -1000) {
            int index = -1000 - code;
            return index < client.length ? client[index] : code + ":Unknown IAB Helper Error";
        }
        return code >= 0 && code < store.length ? store[code] : code + ":Unknown";
    }
}
