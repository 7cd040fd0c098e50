/*
 * Robolectric tests cover MapActivity in these areas: saved places become markers; the camera is
 * restored or centred on the current fix; My Location and the layers dialog work; info windows
 * show thumbnails and distances; a tap places a marker; the search box places markers; the options
 * menu starts and stops GPS logs and opens search; recording follows fixes; logs passed in the
 * intent are drawn; map links are opened. Registries, the track recorder and the database helper
 * are shared singletons that outlive one activity. freshState resets them before each test and
 * stopRecording clears recording after. open builds an activity through setup and idles the main
 * looper. tap sends a down and up pair. fix stamps elapsed time, optionally shifted, so that
 * successive fixes appear later.
 */
package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;

import org.junit.After;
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

import java.util.ArrayList;
import java.util.Date;

import app.core.MarkerRegistry;
import app.core.SharedRegistry;
import app.location.TrackRecorder;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.marker.LocationItem;
import app.search.PlaceInfo;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private final OfflineNavigatorApplication app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();

    @Before
    public void freshState() {
        DatabaseHolder.INSTANCE.helper = new DatabaseHelper(app);
        // Several tests assert exact marker counts in these registries, so leftovers from an
        // earlier test would break them.
        MarkerRegistry.INSTANCE.markers.clear();
        SharedRegistry.INSTANCE.markers.clear();
        // Recording is switched off and its points cleared before each test, and switched off
        // again in stopRecording after each test, since two tests turn it on from the options
        // menu.
        TrackRecorder.INSTANCE.recording = false;
        TrackRecorder.INSTANCE.points.clear();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopRecording() {
        TrackRecorder.INSTANCE.recording = false;
    }

    private static MapActivity open(Intent intent) {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static MapActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
    }

    private static View mapView(MapActivity activity) {
        return activity.mapFragment.getView();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, count as a tap; the idle afterwards
        // lets the map's click handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, double longitude) {
        // Shortcut for a fix with no time offset.
        return fix(latitude, longitude, 0);
    }

    private static Location fix(double latitude, double longitude, long laterMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime in milliseconds, plus laterMillis, is converted to nanoseconds. For
        // example, laterMillis 1000 dates a fix one second after one built with 0. Accuracy is
        // fixed at 5 m.
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + laterMillis) * 1000000L);
        return location;
    }

    private static LocationItem place(String title, double latitude, double longitude) {
        LocationItem item = new LocationItem();
        item.title = title;
        item.address = "Somewhere street 1";
        item.latitude = latitude;
        item.longitude = longitude;
        item.marker = 2;
        return item;
    }

    @Test
    public void savedPlacesBecomeMarkersAndTheSavedCameraIsRestored() {
        // The saved camera (52.5, 13.4, zoom 12) differs from the place (52.52), so the assertions
        // can tell the restored camera from the marker position.
        DatabaseHolder.INSTANCE.helper.saveLocation(place("Home", 52.52, 13.40));
        app.settingsHelper.savedLocation = new LatLng(52.5, 13.4);
        app.settingsHelper.zoomLevel = 12f;

        MapActivity activity = open();

        assertEquals(1, MarkerRegistry.INSTANCE.markers.size());
        Marker marker = MarkerRegistry.INSTANCE.markers.keySet().iterator().next();
        assertEquals("Home", marker.getTitle());
        assertEquals(52.52, marker.getPosition().latitude, 1e-9);
        assertEquals(52.5, activity.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12f, activity.map.getCameraPosition().zoom, 0);
    }

    @Test
    public void withNoSavedCameraTheMapCentresOnTheCurrentFix() {
        // No saved camera is set here, so the camera is expected to centre on app.lastLocation.
        app.lastLocation = fix(40.0, -3.7);

        MapActivity activity = open();

        assertEquals(40.0, activity.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-3.7, activity.map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void myLocationButtonMarksTheFixAndTheLayersDialogSwitchesTheMap() {
        app.lastLocation = fix(41.39, 2.17);
        MapActivity activity = open();

        activity.findViewById(R.id.btnMyLocation).performClick();
        // My Location selects a marker titled with the current-location string at the fix in
        // app.lastLocation.
        assertEquals(app.getString(R.string.current_location), activity.markerManager.selectedMarker.getTitle());
        assertEquals(41.39, activity.markerManager.selectedMarker.getPosition().latitude, 1e-9);

        activity.findViewById(R.id.btnMapLayers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.rb_satellite).performClick();
        dialog.findViewById(R.id.cb_map_traffic).performClick();
        dialog.findViewById(R.id.qustom_close_button).performClick();

        // 2 is the Google Maps satellite map type, chosen by the rb_satellite button; traffic is
        // on after the checkbox click.
        assertEquals(2, activity.map.getMapType());
        assertTrue(activity.map.isTrafficEnabled());
    }

    @Test
    public void myLocationTappedBeforeTheMapIsReadyWaitsForTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.39, 2.17));
        // The activity is only created, not started or resumed, so the first My Location click
        // happens before the map can be ready.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).create();

        controller.get().findViewById(R.id.btnMyLocation).performClick();
        MapActivity activity = controller.start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the lifecycle completes and the looper idles, a second click is made; the marker
        // is expected at the last known GPS location set on the LocationManager, not at
        // app.lastLocation.
        activity.findViewById(R.id.btnMyLocation).performClick();

        assertEquals(41.39, activity.markerManager.selectedMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void aSavedPlaceShowsItsThumbnailInTheInfoWindow() {
        LocationItem cabin = place("Cabin", 60.39, 5.32);
        cabin.thumbnail = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); // the window's size at this density
        DatabaseHolder.INSTANCE.helper.saveLocation(cabin);
        MapActivity activity = open();

        MarkerRegistry.INSTANCE.markers.keySet().iterator().next().showInfoWindow();

        ImageView photo = mapView(activity).findViewById(R.id.iv_photo);
        // The thumbnail shown in the window must not have been recycled.
        assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aTapGivesAnUnknownPlaceWhoseInfoWindowOpensTheLocationMenuAndDeleteRemovesIt() {
        // The camera sits at 0,0 while the fix is at 0.5,0.5, so the tapped centre lies away from
        // the fix and gets a distance text in parentheses.
        app.lastLocation = fix(0.5, 0.5);
        app.settingsHelper.savedLocation = new LatLng(0, 0);
        app.settingsHelper.zoomLevel = 10f;
        MapActivity activity = open();
        View map = mapView(activity);

        // A tap at the centre of the map view lands on the camera target.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);

        Marker marker = activity.markerManager.selectedMarker;
        assertEquals(app.getString(R.string.unknown_location), marker.getTitle());
        TextView title = map.findViewById(R.id.tv_title);
        assertEquals(app.getString(R.string.unknown_location), title.getText().toString());
        TextView distance = map.findViewById(R.id.tv_distance);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertTrue(distance.getText().toString().startsWith("("));

        ((View) title.getParent()).performClick();
        ShadowActivity.IntentForResult menuRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationMenu.class.getName(), menuRequest.intent.getComponent().getClassName());
        assertEquals(1, menuRequest.requestCode);

        LocationMenu menu = Robolectric.buildActivity(LocationMenu.class, menuRequest.intent).setup().get();
        menu.findViewById(R.id.buttonDelete).performClick();
        // The menu's result is passed back to the map by hand. After Delete the result is 3, and
        // the map drops the selected marker and its info window.
        shadowOf(activity).receiveResult(menuRequest.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        assertEquals(3, shadowOf(menu).getResultCode());
        assertNull(activity.markerManager.selectedMarker);
        assertNull(map.findViewById(R.id.tv_title));
    }

    @Test
    public void typedCoordinatesInTheSearchBoxPutAMarkerAndSavedPlacesAreSuggested() throws InterruptedException {
        DatabaseHolder.INSTANCE.helper.saveLocation(place("Cabin (lake)", 60.39, 5.32));
        MapActivity activity = open();
        AutoCompleteTextView searchBox = activity.findViewById(R.id.search_box);

        searchBox.requestFocus();
        searchBox.setText("cabin ("); // typed text, not a pattern
        // Suggestions are filtered off the main thread, so this polls up to 200 times, 10 ms
        // apart, until the adapter has entries.
        for (int i = 0; i < 200 && searchBox.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView suggestions = new ListView(activity); // the drop-down list the user picks from
        suggestions.setAdapter((ListAdapter) searchBox.getAdapter());
        // Picks the first suggestion through the box's own click listener, as a user choosing it
        // would.
        searchBox.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Cabin (lake)", activity.markerManager.selectedMarker.getTitle());

        searchBox.setText("48.8584, 2.2945");
        // A key-up event makes the box read its text; "latitude, longitude" becomes a marker
        // titled with the unknown-location string.
        searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));

        Marker marker = activity.markerManager.selectedMarker;
        assertEquals(app.getString(R.string.unknown_location), marker.getTitle());
        assertEquals(48.8584, marker.getPosition().latitude, 1e-6);
        assertEquals(2.2945, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void theOptionsMenuStartsAndStopsAGpsLogAndOpensSearch() {
        MapActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_map_gps_log);
        // Starting a log inserts one gpslog row with distance 0 and a time within a minute of now.
        // TrackRecorder keeps that row's id as logId.
        Cursor logs = DatabaseHolder.INSTANCE.helper.getReadableDatabase().rawQuery("SELECT id, distance, time FROM gpslog", null);
        assertTrue(logs.moveToFirst());
        assertEquals(1, logs.getCount());
        assertTrue(TrackRecorder.INSTANCE.recording);
        assertEquals(logs.getLong(0), TrackRecorder.INSTANCE.logId);
        assertEquals(0, logs.getDouble(1), 0);
        assertTrue(Math.abs(logs.getLong(2) - System.currentTimeMillis()) < 60000);
        logs.close();

        // Choosing the same menu item a second time stops recording.
        shadowOf(activity).clickMenuItem(R.id.action_map_gps_log);
        assertFalse(TrackRecorder.INSTANCE.recording);

        shadowOf(activity).clickMenuItem(R.id.action_map_search);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TabbedSearchActivityPortrait.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(4, search.requestCode);
        PlaceInfo found = new PlaceInfo("Louvre", "Rue de Rivoli, Paris", 48.8606, 2.3376);
        // A search result comes back with result code 1 and a PlaceInfo under "searchResult", and
        // becomes the selected marker.
        shadowOf(activity).receiveResult(search.intent, 1, new Intent().putExtra("searchResult", found));
        assertEquals("Louvre", activity.markerManager.selectedMarker.getTitle());
        assertEquals(48.8606, activity.markerManager.selectedMarker.getPosition().latitude, 1e-9);
    }

    @Test
    public void whileRecordingEachFixMovesThePositionMarkerAndExtendsTheFollowedRoute() {
        // With autoTrackGpsLog set, the camera follows each fix while recording.
        app.settingsHelper.autoTrackGpsLog = true;
        MapActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_map_gps_log);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(45.0, 7.0));
        shadowOf(Looper.getMainLooper()).idle();
        // The second fix is dated one second later and about 0.001 degrees away. The position
        // marker moves to it, and the route has one segment with two points.
        shadowOf(locations).simulateLocation(fix(45.001, 7.001, 1000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(45.001, activity.markerManager.currentLocationMarker.getPosition().latitude, 1e-9);
        assertEquals(1, activity.markerManager.routeSegments.size());
        assertEquals(2, activity.markerManager.routeSegments.get(0).getPoints().size());
        assertEquals(45.001, activity.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void gpsLogsSentToTheMapAreDrawnWithLengthMarkers() {
        DatabaseHelper helper = DatabaseHolder.INSTANCE.helper;
        // The log points below refer to logId 1 for this row.
        helper.getWritableDatabase().execSQL("INSERT INTO gpslog (name, distance) VALUES ('walk', 0)");
        for (double latitude : new double[] {48.0, 48.001, 48.002}) {
            GpsLogItem point = new GpsLogItem();
            point.logId = 1;
            point.latitude = latitude;
            point.longitude = 2.0;
            point.time = new Date();
            helper.saveLogItem(point);
        }
        GpsLog log = new GpsLog();
        log.logId = 1;
        log.name = "walk";
        // The stored distance of 222 is shown in the start marker's window as "(Length 222 m)".
        log.distance = 222f;
        log.date = new Date();
        ArrayList<GpsLog> logs = new ArrayList<>();
        logs.add(log);

        MapActivity activity = open(new Intent(app, MapActivity.class).putParcelableArrayListExtra("gpsLogs", logs));

        // One line with all three points, and two shared markers, are expected; the first key of
        // SharedRegistry's map is taken as the start marker.
        assertEquals(1, activity.markerManager.routeLines.size());
        assertEquals(3, activity.markerManager.routeLines.get(0).getPoints().size());
        assertEquals(2, SharedRegistry.INSTANCE.markers.size());
        Marker start = SharedRegistry.INSTANCE.markers.keySet().iterator().next();
        start.showInfoWindow();
        TextView length = mapView(activity).findViewById(R.id.tv_distance);
        assertEquals("(Length 222 m)", length.getText().toString());
    }

    @Test
    public void aMapsLinkWithCoordinatesGivesAMarkerAndOneWithoutShowsAToast() {
        // A maps link whose q holds "51.5,-0.12" gives a selected marker there; one without q
        // selects nothing and shows a toast.
        Intent link = new Intent(app, MapActivity.class).putExtra("uriKey", Uri.parse("https://maps.google.com/maps?q=51.5,-0.12"));
        MapActivity activity = open(link);
        assertEquals(51.5, activity.markerManager.selectedMarker.getPosition().latitude, 1e-9);

        Intent noQuery = new Intent(app, MapActivity.class).putExtra("uriKey", Uri.parse("https://maps.google.com/maps?z=3"));
        activity = open(noQuery);
        assertNull(activity.markerManager.selectedMarker);
        assertNotNull(ShadowToast.getLatestToast());
    }
}
