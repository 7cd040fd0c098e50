/*
 * Drives the saved-places screen from end to end. Places are written through the shared
 * DatabaseHolder helper, and the screen is opened from the intent the main menu starts when its My
 * locations row is tapped. The list is then checked for its row text, three sort orders, deletion
 * through a confirmation dialog, and removal through the row menu's location screen. Each sort
 * change and dialog step is followed by idling the main looper, because the list and dialogs only
 * update once posted work has run.
 */
package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.distance.DistanceUnit;
import app.distance.ScaleMode;
import app.distance.UnitConverter;
import app.distance.UnitPreferences;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

/** My locations, from the main menu's row (which passes the current place). */
@RunWith(RobolectricTestRunner.class)
public class MarkerActivityPortraitTest {

    /**
     * Gives each test a new helper on this test's application, so the places saved here and the
     * places read by the screen go through the same helper.
     */
    @Before
    public void freshDatabase() {
        DatabaseHolder.INSTANCE.helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores one place straight through the helper, without going through the UI, and returns that
     * same item so a test can later turn it into a Location.
     */
    static LocationItem save(String title, double lat, double lon, int icon) {
        LocationItem item = new LocationItem();
        item.title = title;
        item.latitude = lat;
        item.longitude = lon;
        item.marker = icon;
        DatabaseHolder.INSTANCE.helper.saveLocation(item);
        return item;
    }

    /**
     * Reads titles from the adapter rather than from row views, so it reports the full order even
     * for rows that are not laid out.
     */
    static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((LocationItem) list.getAdapter().getItem(i)).title);
        return titles;
    }

    /**
     * Idling runs any work the selection posted, so the new order is in place before the caller
     * asserts on it.
     */
    static void sortBy(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSortsAndDeletesSavedPlaces() {
        OfflineNavigatorApplication app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();
        // Miles is set before the screen opens, so the distance column is expected to carry the
        // miles label.
        app.settingsHelper.distanceUnit = DistanceUnit.Miles;
        Location here = new Location("gps");
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        // The app's last location is the reference point for distances. From here the Bakery is
        // under 100 m away, the Arc de Triomphe about 1.7 km and the Louvre about 3.2 km.
        app.lastLocation = here;
        LocationItem louvre = save("Louvre", 48.8606, 2.3376, 3);
        save("Arc de Triomphe", 48.8738, 2.2950, 1);
        save("Bakery", 48.8590, 2.2950, 5);

        // Location permissions are granted before the menu is built, so the menu starts with
        // location access available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        menu.findViewById(R.id.tableRowMyLocations).performClick();
        // The screen is built from the exact intent the menu row started, so whatever extras the
        // menu put in reach it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        MarkerActivityPortrait activity = Robolectric.buildActivity(MarkerActivityPortrait.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listMarkers);
        Spinner sort = activity.findViewById(R.id.spinner_sort_order);
        // Robolectric does not lay out list rows by itself; populateItems creates the child views
        // that getChildAt reads below.
        shadowOf(list).populateItems();

        // This uses the adapter index as the child index, which holds because nothing has been
        // scrolled yet.
        View louvreRow = list.getChildAt(shown(list).indexOf("Louvre"));
        assertEquals("Louvre", ((TextView) louvreRow.findViewById(R.id.textViewMarkerName)).getText().toString());
        Location at = LocationItem.toLocation(louvre);
        // The expected text is built with the same converter from the raw Location.distanceTo
        // metres, so the test checks the row's formatting rather than a fixed figure.
        UnitPreferences distance = UnitConverter.convert(app, DistanceUnit.Miles, here.distanceTo(at), ScaleMode.Default);
        assertEquals(distance.label + app.getString(R.string.str_units_miles),
                ((TextView) louvreRow.findViewById(R.id.textViewDistance)).getText().toString());

        // Position 2 is expected to order by distance from the last location, nearest first:
        // Bakery, then Arc de Triomphe, then Louvre.
        sortBy(sort, 2);
        assertEquals(List.of("Bakery", "Arc de Triomphe", "Louvre"), shown(list));
        // This order fits ascending marker icons: Arc 1, Louvre 3, Bakery 5.
        sortBy(sort, 1);
        assertEquals(List.of("Arc de Triomphe", "Louvre", "Bakery"), shown(list));
        // This order fits alphabetical titles, which puts the Louvre third, at child index 2.
        sortBy(sort, 0);
        assertEquals(List.of("Arc de Triomphe", "Bakery", "Louvre"), shown(list));

        // Rows are laid out again because the sort changed what each earlier child view showed.
        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.checkBoxMarker).performClick();
        activity.findViewById(R.id.buttonDeleteMarkers).performClick();
        // The first idle lets the confirmation dialog appear before its yes button is looked up;
        // the idle after the click lets the deletion reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qustom_yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored rows and the list both lose the Louvre, and the remaining two still follow
        // the distance sort.
        assertEquals(2, DatabaseHolder.INSTANCE.helper.loadLocations().size());
        assertFalse(shown(list).contains("Louvre"));
        sortBy(sort, 2);
        assertEquals(List.of("Bakery", "Arc de Triomphe"), shown(list));

        // Row menu, third entry: the location menu (request 1); its "deleted" result (3) removes the row.
        shadowOf(list).performItemClick(0);
        // Idling shows the row's context dialog, whose list holds the menu entries.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rowMenu = ShadowDialog.getLatestDialog().findViewById(R.id.lv_location_context_menu);
        shadowOf(rowMenu).performItemClick(2);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationMenu.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.requestCode);
        // The result carries the extras the location menu was opened with, and the Bakery row,
        // first under the distance sort, is the one expected to go.
        shadowOf(activity).receiveResult(opened.intent, 3, new Intent().putExtras(opened.intent));
        assertEquals(List.of("Arc de Triomphe"), shown(list));
    }

    @Test
    public void aCheckedPlaceScrolledOutOfSightCanStillBeDeleted() {
        // Ten places, Place 10 to Place 19, a thousandth of a degree of latitude apart, give
        // enough rows for a 1000-pixel scroll to move the first one out of view.
        for (int i = 10; i < 20; i++)
            save("Place " + i, 48.8 + i / 1000.0, 2.29, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        menu.findViewById(R.id.tableRowMyLocations).performClick();
        MarkerActivityPortrait activity = Robolectric.buildActivity(MarkerActivityPortrait.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listMarkers);
        // Idling lays out the rows so the first child exists before its checkbox is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.checkBoxMarker).performClick();
        // The delete button is expected to stay enabled even though the checked row's view has
        // left the screen.
        list.scrollListBy(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.buttonDeleteMarkers).isEnabled());
    }
}
