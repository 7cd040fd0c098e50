/*
 * Portrait screen for the premium in-app purchase: it shows the purchase texts, builds a
 * PremiumManager when created, and on a purchase tap drives the manager's BillingClient directly
 * to get a buy intent and launch it. The purchase result returns through onActivityResult, which
 * hands it to the client when the manager is ready, while PremiumManager reports startup and
 * purchase outcomes through the callback methods. Each of these paths ends in refreshLabels, and
 * onDestroy unbinds the billing service and clears the client's references.
 */
package app.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.base.PortraitAppCompatActivity;
import app.billing.PremiumManager;
import app.billing.client.BillingClient;
import app.billing.client.BillingResult;

import com.pelbevik.offlinenavigator.R;

public class RemoveAdsActivity extends PortraitAppCompatActivity implements
		PremiumManager.PremiumCallback {

    public TextView infoText;
    public Button purchaseButton;
    public Button closeButton;
    /**
     * Created at the end of onCreate; onDestroy disposes its client and sets it back to null,
     * which onActivityResult checks.
     */
    public PremiumManager billingHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qustom_remove_ads_dialog);
		
		// The toolbar is optional in the layout; without it no action bar is set and no up arrow
		// is shown.
		final Toolbar toolBar = findViewById(R.id.toolBar);
		if( toolBar != null ) {
			setSupportActionBar( toolBar );
			getSupportActionBar().setDisplayShowHomeEnabled( true );
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}
		
		purchaseButton = findViewById(R.id.qustom_remove_ads_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the client, activity, listener and payload token from the manager;
                // billingHelper is set by the time a tap arrives, since onCreate creates it.
                PremiumManager manager = billingHelper;
                BillingClient client = manager.helper;
                Activity activity = manager.activity;
                BillingClient.PurchaseFinishedListener listener = manager.purchaseListener;
                String payload = manager.payloadToken;
                // startAsyncOperation here is matched by flagEndAsync in each failure path below,
                // but not on the success path, where the purchase screen is still running.
                client.verifyReady();
                client.checkSetupDone("launchPurchaseFlow");
                client.startAsyncOperation("launchPurchaseFlow");
                BillingResult result;
                try {
                    client.logDebug("Constructing buy intent for " + "com.pelbevik.offlinenavigator.premium_navoff"
                            + ", item type: " + "inapp");
                    Bundle buyIntentBundle = client.service.getBuyIntent(3, client.context.getPackageName(),
                            "com.pelbevik.offlinenavigator.premium_navoff", "inapp", payload);
                    // A nonzero response code means no buy intent; the listener gets a failure
                    // result carrying that code and no purchase.
                    int response = client.getResponseCodeFromBundle(buyIntentBundle);
                    if (response != 0) {
                        client.logError("Unable to buy item, Error response: " + BillingClient.describeResponse(response));
                        client.flagEndAsync();
                        result = new BillingResult(response, "Unable to buy item");
                        if (listener != null) {
                            listener.onPurchaseFinished(result, null);
                        }
                        return;
                    }
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    client.logDebug("Launching buy intent for " + "com.pelbevik.offlinenavigator.premium_navoff"
                            + ". Request code: " + 10001);
                    // Request code, listener and item type are stored on the client before
                    // launching, so they are already set when the result reaches
                    // handleActivityResult.
                    client.requestCode = 10001;
                    client.purchaseListener = listener;
                    client.purchasingItemType = "inapp";
                    // 10001 is also the request code onActivityResult receives for this flow.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    client.logError("SendIntentException while launching purchase flow for sku "
                            + "com.pelbevik.offlinenavigator.premium_navoff");
                    e.printStackTrace();
                    client.flagEndAsync();
                    // Both exception paths end the async operation and report a fixed negative
                    // code: -1004 when the intent could not be sent, -1001 for a remote service
                    // error.
                    result = new BillingResult(-1004, "Failed to send intent.");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } catch (RemoteException e) {
                    client.logError("RemoteException while launching purchase flow for sku "
                            + "com.pelbevik.offlinenavigator.premium_navoff");
                    e.printStackTrace();
                    client.flagEndAsync();
                    result = new BillingResult(-1001, "Remote exception while starting purchase flow");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                }
            }
        });
		
		closeButton = findViewById(R.id.qustom_cancel_dialog_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button, toolbar up and back all set the same result code 50 before
                // finishing.
                RemoveAdsActivity.this.setResult(50);
                finish();
            }
        });
		
		infoText = findViewById(R.id.qustom_remove_ads_info_1);

		// refreshLabels needs infoText, purchaseButton and closeButton, so it runs only after all
		// three are looked up.
		refreshLabels();
		
		if( billingHelper == null ) {
			billingHelper = new PremiumManager( this );
		}
	}

	/**
	 * Resets the screen each time: the thank-you text with the app name, a hidden purchase button,
	 * the close label and the title "<app name> : <remove ads text>"; it reads no billing state.
	 */
	public final void refreshLabels() {
		infoText.setText(String.format(getString(R.string.str_thank_you_for_purchasing), getString(R.string.app_name)));
		purchaseButton.setVisibility(View.GONE);
		closeButton.setText( getString(R.string.str_button_dialog_close) );

	    setTitle( ""+getString(R.string.app_name)+" : "+getString(R.string.str_dialog_remove_ads) );
	}
	
	@Override //# Envoke overriden backbutton - exit application?
	public void onBackPressed() {
        setResult(50);
        super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        refreshLabels();
	}
	
	@Override
	public void onDestroy() {
    	// Disposal works directly on the client's fields: setup is cleared, the service is unbound
    	// only when both a connection and a context exist, then the references are nulled and the
    	// client is marked disposed.
    	if( billingHelper != null ) {
    		BillingClient client = billingHelper.helper;
    		if( client != null ) {
    			if( client.debugLog ) {
    				Log.d(client.logTag, "Disposing.");
    			}
    			client.setupDone = false;
    			if( client.serviceConnection != null ) {
    				if( client.debugLog ) {
    					Log.d(client.logTag, "Unbinding from service.");
    				}
    				Context context = client.context;
    				if( context != null ) {
    					context.unbindService(client.serviceConnection);
    				}
    			}
    			client.disposed = true;
    			client.context = null;
    			client.serviceConnection = null;
    			client.service = null;
    			client.purchaseListener = null;
    			billingHelper.helper = null;
    		}
    		// The manager is marked not ready and dropped, so a later onActivityResult skips
    		// billing handling.
    		billingHelper.ready = false;
    		billingHelper = null;
    	}
    	super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no manager, the result goes neither to billing nor to super; only the labels are
		// refreshed.
		if( billingHelper != null ) {
			boolean handled;
			// any failure while handling the billing result counts as not handled
			try {
				if( billingHelper.ready ) {
					handled = billingHelper.helper.handleActivityResult(requestCode, resultCode, data);
				} else {
					handled = false;
				}
			} catch (Throwable e) {
				handled = false;
			}
			if( !handled ) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		refreshLabels();
	}

	@Override
	public void onStartupResult(PremiumManager.StartupResult result) {
		// A startup error shows a toast and finishes the screen; refreshLabels still runs
		// afterwards.
		if( result == PremiumManager.StartupResult.StartedUpError) { 
			com.pelbevik.offlinenavigator.OfflineNavigatorApplication.showToast(RemoveAdsActivity.this, getString(R.string.str_in_app_billing_failed), true);
			finish();
		}
		refreshLabels();
	}

	@Override
	public void onPurchaseResult(PremiumManager.PurchaseResult result) {
		// Only a bad payload or a purchase error shows a toast; every outcome refreshes the
		// labels.
		if( result == PremiumManager.PurchaseResult.PurchaseBadPayload || result == PremiumManager.PurchaseResult.PurchaseError ) {
			com.pelbevik.offlinenavigator.OfflineNavigatorApplication.showToast(RemoveAdsActivity.this, getString(R.string.str_in_app_billing_purchase_failed), true);
		}
		refreshLabels();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow is handled like the close button; other items go to the default
        // handling.
        if (itemId == android.R.id.home) {
            RemoveAdsActivity.this.setResult(50);
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

} //# END RemoveAdsActivity
