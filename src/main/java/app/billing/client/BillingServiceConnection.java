/*
 * Turns the platform's bind callback into client setup. On connect it stores the service interface
 * and asks whether in-app items are supported at API version 3. It sets setupDone only when the
 * answer is 0. Unless the client was disposed, each connect ends in one call to the setup
 * listener, when one was given.
 */
package app.billing.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connection to the store's billing service: on connect it checks that in-app billing v3 is
 * supported, marks the client set up and reports the outcome to the setup listener.
 */
public class BillingServiceConnection implements ServiceConnection {
    public final BillingClient client;
    public final BillingClient.SetupFinishedListener listener;

    public BillingServiceConnection(BillingClient client, BillingClient.SetupFinishedListener listener) {
        this.client = client;
        this.listener = listener;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A client disposed before the bind completed gets neither a service nor a listener call.
        if (client.disposed) {
            return;
        }
        client.logDebug("Billing service connected.");
        client.service = IInAppBillingService.Stub.asInterface(binder);
        BillingResult result;
        try {
            int response = client.service.isBillingSupported(3, client.context.getPackageName(), "inapp");
            if (response == 0) {
                client.setupDone = true;
                result = new BillingResult(0, "Setup successful.");
            } else {
                result = new BillingResult(response, "Error checking for billing v3 support.");
            }
        } catch (RemoteException e) {
            // A failed remote call is reported as -1001 and leaves setupDone false.
            result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
        }
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        client.logDebug("Billing service disconnected.");
        // setupDone keeps its value; only the service reference is dropped.
        client.service = null;
    }
}
