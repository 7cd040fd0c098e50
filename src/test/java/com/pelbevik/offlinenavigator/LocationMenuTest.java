/*
 * Robolectric tests drive LocationMenu as MapActivity opens it, with a LocationItem parcelled
 * under "markerData", and check the views it fills, the activities its buttons start, the result
 * codes it sets for save and delete, and its Street View lookup. Before each test, freshState puts
 * a new DatabaseHelper on the shared DatabaseHolder singleton and enables GPS on the shadow
 * LocationManager. Every menu comes from open, which sets the calling activity before setup and
 * idles the main looper. Only then are views and map state read. The Street View lookup finishes
 * off the main thread, so that test polls with await instead of idling once.
 */
package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.locationviewer.LocationActivityPortrait;
import com.pelbevik.offlinenavigator.send.SendLocationActivityPortrait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import webstub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationMenuTest {

    /**
     * The cast requires the test application to be an OfflineNavigatorApplication, or every test
     * fails when the field is set.
     */
    private final OfflineNavigatorApplication app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();

    @Before
    public void freshState() {
        // The menu saves and loads through this singleton, and the save test expects exactly one
        // stored row, so the helper is replaced before each test.
        DatabaseHolder.INSTANCE.helper = new DatabaseHelper(app);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Its coordinates and title are the ones expected in the geo URI of the first test. The saved
     * flag decides whether Save starts enabled: true leaves it disabled.
     */
    private static LocationItem place(boolean saved) {
        LocationItem item = new LocationItem();
        item.title = "Old Town Square";
        item.address = "Staromestske namesti, Prague";
        item.latitude = 50.0875;
        item.longitude = 14.4213;
        item.saved = saved;
        return item;
    }

    /** The menu as MapActivity opens it from an info window, for request 1. */
    private static LocationMenu open(LocationItem item) {
        // "markerData" is also the key the delete result is read back under.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), LocationMenu.class).putExtra("markerData", item);
        ActivityController<LocationMenu> controller = Robolectric.buildActivity(LocationMenu.class, request);
        // The calling activity must be set on the shadow before setup, so the menu already sees
        // MapActivity as its caller during creation.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), MapActivity.class));
        LocationMenu menu = controller.setup().get();
        // Runs work posted during setup, so the marker and camera are in place before a test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** Waits for the Street View lookup, which runs off the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper, so a result posted back from the background thread can
        // run, then sleeps 20 ms. Up to 500 rounds allow about 10 seconds before the final
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String started(LocationMenu menu) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts in order.
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsThePlaceOnItsMapAndItsButtonsStartTheirScreens() {
        LocationMenu menu = open(place(true));

        assertEquals("Old Town Square", ((TextView) menu.findViewById(R.id.tv_location_title)).getText().toString());
        assertEquals("Staromestske namesti, Prague", ((TextView) menu.findViewById(R.id.tv_location_address)).getText().toString());
        assertEquals(50.0875, menu.marker.getPosition().latitude, 1e-9);
        assertEquals(17f, menu.map.getCameraPosition().zoom, 0);
        // The place was built with saved true, so Save is disabled.
        assertFalse(menu.findViewById(R.id.buttonSave).isEnabled());

        menu.findViewById(R.id.buttonCompass).performClick();
        assertEquals(CompassActivityPortrait.class.getName(), started(menu));
        menu.findViewById(R.id.buttonEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LocationActivityPortrait.class.getName(), edit.intent.getComponent().getClassName());
        // Edit is started for a result with request code 5.
        assertEquals(5, edit.requestCode);
        menu.findViewById(R.id.buttonSend).performClick();
        assertEquals(SendLocationActivityPortrait.class.getName(), started(menu));

        // Registers an activity for exactly this geo intent, so the menu's VIEW intent resolves to
        // an app; the URI carries latitude, longitude and then the title in parentheses.
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.MapsActivity";
        Intent geo = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=50.0875,14.4213 (Old Town Square)"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
        menu.findViewById(R.id.buttonGoogleMaps).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:0,0?q=50.0875,14.4213 (Old Town Square)", started.getData().toString());
    }

    @Test
    public void saveStoresAnUnsavedPlaceAndDeleteAsksFirst() {
        LocationMenu menu = open(place(false));
        menu.findViewById(R.id.buttonSave).performClick();
        // After saving an unsaved place, the menu sets result code 5 and the database holds one
        // row.
        assertEquals(5, shadowOf(menu).getResultCode());
        assertEquals(1, DatabaseHolder.INSTANCE.helper.loadLocations().size());

        // Reopens the menu on the row read back from the database, so Delete acts on a stored
        // place.
        menu = open(DatabaseHolder.INSTANCE.helper.loadLocations().get(0));
        menu.findViewById(R.id.buttonDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete only opens a confirmation dialog; the menu keeps running until the yes button is
        // pressed.
        assertFalse(menu.isFinishing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.qustom_yes_button).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(3, shadowOf(menu).getResultCode());
        // The deleted item is returned with result code 3, and its saved flag still reads true.
        assertTrue(((LocationItem) shadowOf(menu).getResultIntent().getParcelableExtra("markerData")).saved);
    }

    @Test
    public void streetViewOpensWhereThereIsAPanoramaAndOtherwiseSaysSo() throws InterruptedException {
        WebStandIn.start();
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.streetview";
        viewer.activityInfo.name = "com.example.streetview.ViewerActivity";
        // The expected Street View URI repeats Bryggen's coordinates after cbll; the whole string
        // must match the started intent.
        Intent panorama = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.streetview:cbll=60.39755,5.32345&cbp=1,99.56,,1,-5.27&mz=21"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(panorama, viewer);
        LocationItem bryggen = place(true);
        bryggen.latitude = 60.39755;
        bryggen.longitude = 5.32345;

        LocationMenu menu = open(bryggen);
        menu.findViewById(R.id.buttonStreetView).performClick();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(panorama.getData(), shadowOf(menu).getNextStartedActivity().getData());

        // The default place at Old Town Square gets no panorama here, so no activity starts and a
        // toast with the not-available text appears instead.
        LocationMenu elsewhere = open(place(true));
        elsewhere.findViewById(R.id.buttonStreetView).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(null, shadowOf(elsewhere).getNextStartedActivity());
        // The toast uses a custom view, so its text is read from R.id.toast_text rather than from
        // a plain toast message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(app.getString(R.string.str_google_maps_not_available_this_location), toast.getText().toString());
    }
}
