/*
 * Drives the RemoveAdsActivity screen under Robolectric against a StandInBillingService that is
 * installed into the application before each test, and checks the premium flag the screen leaves
 * in settingsHelper. open() builds the screen and pumps the main looper until that flag leaves -1
 * or the screen finishes. The tests then close the screen, hand a recorded purchase to the billing
 * helper's listener, or record a purchase before opening.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.client.BillingResult;
import app.billing.client.Purchase;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {
    /**
     * Product id under which the tests record purchases in the store.
     */
    static final String SKU = "com.pelbevik.offlinenavigator.premium_navoff";
    OfflineNavigatorApplication app;
    StandInBillingService store;

    @Before
    public void setUp() {
        app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();
        store = StandInBillingService.install(app);
    }

    /** Opens the screen from its own intent and waits for the inventory answer (or the screen closing). */
    RemoveAdsActivity open() throws InterruptedException {
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class,
                new Intent(app, RemoveAdsActivity.class)).setup().get();
        // At most 500 rounds of 10 ms, about five seconds, so an answer that never comes ends the
        // wait instead of hanging the test.
        for (int i = 0; i < 500 && app.settingsHelper.isPremium == -1 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void unpaidStoreStoresNotPremiumAndCloseReturns50() throws Exception {
        RemoveAdsActivity activity = open();
        assertEquals(0, app.settingsHelper.isPremium);
        activity.closeButton.performClick();
        assertEquals(50, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseRecordedByTheTestMakesPremium() throws Exception {
        RemoveAdsActivity activity = open();
        // The purchase is recorded with the helper's own payload token and is then passed to its
        // listener together with response code 0.
        String data = store.recordPurchase(app.getPackageName(), SKU, activity.billingHelper.payloadToken);
        activity.billingHelper.purchaseListener.onPurchaseFinished(new BillingResult(0, "Success"),
                new Purchase(data));
        assertEquals(1, app.settingsHelper.isPremium);
    }

    @Test
    public void ownedPurchaseWithoutTheAppKeysSignatureIsRefused() throws Exception {
        // Recorded before open(), so the store already holds this purchase when the screen asks
        // for its inventory.
        store.recordPurchase(app.getPackageName(), SKU, "");
        RemoveAdsActivity activity = open();
        assertTrue(activity.isFinishing());
        assertNotEquals(1, app.settingsHelper.isPremium);
    }
}
