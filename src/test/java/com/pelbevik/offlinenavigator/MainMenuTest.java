/*
 * Robolectric tests follow the launch path and the main menu. A VIEW link travels through the
 * splash and the main menu to MapActivity, and My Location waits for an accurate fix in
 * CurrentLocationActivityPortrait and returns it. The location card shows an address or explains
 * why location is unknown, and the about dialog shows the version. Before each test, grantLocation
 * grants both location permissions and resets the static permission state. Fixes built by fix
 * reach the app through simulate, which idles the main looper so location listeners run before
 * assertions.
 */
package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.marker.LocationItem;
import webstub.StandInGeocoder;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // permissionState is static, so it is reset here; otherwise one test's permission outcome
        // could carry into the next.
        OfflineNavigatorApplication.permissionState = OfflineNavigatorApplication.PermissionState.Unknown;
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both wall time and elapsed realtime are stamped from the moment of the call, so each fix
        // carries current times on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void simulate(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's VIEW intent for a link, through the splash and the main menu, to the map. */
    public static MapActivity openLink(Uri link) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // Advances the looper clock by 400 ms so the splash's delayed hand-off runs; the hand-off
        // must come within that time for the next assertions to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenuActivityPortrait.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class, next).setup().get();
        assertEquals("Offline Navigator : main menu", menu.getTitle().toString());
        Intent map = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The link reaches MapActivity unchanged, under "uriKey".
        assertEquals(link, map.getParcelableExtra("uriKey"));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theSplashHandsOverToTheMainMenuAndALinkReachesTheMap() {
        // The query gives coordinates, a name and an address. The marker takes its title from
        // lname, with "+" decoded to a space, and 60.3800 compares equal to 60.38.
        MapActivity map = openLink(Uri.parse("http://mapshare.example/l?coords=60.3800,5.3400&lname=Old+mill&llocation=Kvernhusveien+2"));
        Marker marker = map.markerManager.selectedMarker;
        assertEquals("Old mill", marker.getTitle());
        assertEquals(60.38, marker.getPosition().latitude, 1e-9);

        // Its info window shows inside the map view, above the marker in the middle of the map.
        ViewGroup mapView = (ViewGroup) map.mapFragment.getView();
        // The map view's first child is taken to be the info window.
        View window = mapView.getChildAt(0);
        assertEquals("Old mill", ((TextView) window.findViewById(R.id.tv_title)).getText().toString());
        // The window must be centred horizontally on the map to within one pixel, and lie wholly
        // in the upper half, above the marker in the middle.
        assertEquals(mapView.getWidth() / 2f, window.getX() + window.getWidth() / 2f, 1);
        assertTrue(window.getY() >= 0 && window.getY() + window.getHeight() < mapView.getHeight() / 2f);
    }

    @Test
    public void myLocationWaitsForAnAccurateFixAndOpensTheLocationMenu() {
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        menu.findViewById(R.id.tableRowMyLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        // My Location starts CurrentLocationActivityPortrait for a result with request code 6.
        assertEquals(6, request.requestCode);

        CurrentLocationActivityPortrait waiting = Robolectric.buildActivity(CurrentLocationActivityPortrait.class, request.intent).setup().get();
        // A 500 m fix leaves the screen waiting and an 8 m fix ends it, so its accuracy threshold
        // lies between those two values.
        simulate(fix(48.8584, 2.2945, 500));
        assertTrue(!waiting.isFinishing());
        simulate(fix(48.8585, 2.2946, 8));
        assertTrue(waiting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());

        // The waiting screen's result is handed back to the menu by hand. The menu then starts
        // LocationMenu with the accurate fix: latitude 48.8585, not the first fix's 48.8584.
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(waiting).getResultIntent());
        Intent locationMenu = shadowOf(menu).getNextStartedActivity();
        assertEquals(LocationMenu.class.getName(), locationMenu.getComponent().getClassName());
        LocationItem place = locationMenu.getParcelableExtra("markerData");
        assertEquals(48.8585, place.latitude, 1e-9);
    }

    @Test
    @Config(shadows = StandInGeocoder.class)
    public void theLocationCardShowsTheAddressOfTheCurrentFix() throws InterruptedException {
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        simulate(fix(60.3975, 5.3235, 5));
        // Polls up to 100 times, 20 ms apart (about 2 seconds), while the progress spinner is
        // visible, idling the looper so the geocoded result can reach the card.
        for (int i = 0; i < 100 && menu.findViewById(R.id.progress_location).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Bryggen 15", ((TextView) menu.findViewById(R.id.tv_location_single_line_title)).getText().toString());
    }

    @Test
    public void theLocationCardShowsWhyWhenLocationIsOff() {
        // The network provider is disabled before the menu is created, and the card is expected to
        // read "Current location unknown" and "Location services are off".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        assertEquals("Current location unknown", ((TextView) menu.findViewById(R.id.tv_location_title)).getText().toString());
        assertEquals("Location services are off", ((TextView) menu.findViewById(R.id.tv_location_address)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionName() {
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        // Calls the handler directly with a RoboMenuItem instead of opening the options menu;
        // idling afterwards lets the fragment transaction commit.
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        shadowOf(Looper.getMainLooper()).idle();
        // The about dialog is found by its fragment tag "AboutDialogFragment".
        DialogFragment about = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("AboutDialogFragment");
        assertNotNull(about);
        TextView version = about.getDialog().findViewById(R.id.qustom_about_version);
        assertEquals("Offline Navigator, version 1.0", version.getText().toString());
    }
}
