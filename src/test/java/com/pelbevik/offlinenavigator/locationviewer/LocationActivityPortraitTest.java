/*
 * Exercises the place editor through the route the app itself uses. Each test builds a
 * LocationMenu for a LocationItem, clicks Edit, and builds LocationActivityPortrait from the
 * intent the menu started for a result. The editor is left through backAndAnswerYes, which presses
 * back and confirms the dialog. The state shared between steps is DatabaseHolder.INSTANCE.helper,
 * which is replaced before every test.
 */
package com.pelbevik.offlinenavigator.locationviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.LocationMenu;
import com.pelbevik.offlinenavigator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.distance.UnitConverter;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

/** The place editor, as the location menu's Edit button opens it (request 5). */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityPortraitTest {

    @Before
    public void freshDatabase() {
        // Runs before each test, so every test's helper is built on that test's application and
        // the stored-place counts below see only what the test itself saved.
        DatabaseHolder.INSTANCE.helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** The location menu for the place, and its Edit button. */
    static LocationActivityPortrait open(LocationItem place) {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), LocationMenu.class).putExtra("markerData", place);
        LocationMenu menu = Robolectric.buildActivity(LocationMenu.class, request).setup().get();
        menu.findViewById(R.id.buttonEdit).performClick();
        // Edit starts the editor for a result, so the intent is taken from the started-for-result
        // queue rather than from getNextStartedActivity.
        Intent edit = shadowOf(menu).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LocationActivityPortrait.class, edit).setup().get();
    }

    static void backAndAnswerYes(LocationActivityPortrait activity) {
        activity.onBackPressed();
        // The confirmation dialog is posted to the main looper, so the looper is idled before
        // ShadowDialog.getLatestDialog() can find it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qustom_yes_button).performClick();
        // The second idle lets the work started by Yes (saving and finishing, or a toast) run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCoordinatesAndSavesTheChangedTitleOnBack() {
        LocationItem place = new LocationItem();
        place.title = "Eiffel Tower";
        place.latitude = 48.8566;
        place.longitude = 2.3522;
        // The place is saved first, so the edit below changes an existing row; the later check of
        // exactly one stored place shows it was updated, not added again.
        DatabaseHolder.INSTANCE.helper.saveLocation(place);
        // Read back from the database, as My locations hands it to the location menu.
        LocationActivityPortrait activity = open(DatabaseHolder.INSTANCE.helper.loadLocations().get(0));

        // The decimal line joins latitude and longitude with ", ", here "48.8566, 2.3522".
        assertEquals("48.8566, 2.3522", ((TextView) activity.findViewById(R.id.et_lat_long)).getText().toString());
        Location loc = LocationItem.toLocation(place);
        // The expected DMS text comes from the same UnitConverter calls with 6 as the second
        // argument, so the screen's format is checked rather than fixed digits.
        assertEquals(UnitConverter.toLatitudeDms(loc, 6) + ", " + UnitConverter.toLongitudeDms(loc, 6),
                ((TextView) activity.findViewById(R.id.et_lat_long_dms)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_title)).setText("Tour Eiffel");
        backAndAnswerYes(activity);

        assertTrue(activity.isFinishing());
        // After saving, the editor finishes with result code 5.
        assertEquals(5, shadowOf(activity).getResultCode());
        List<LocationItem> stored = DatabaseHolder.INSTANCE.helper.loadLocations();
        assertEquals(1, stored.size());
        assertEquals("Tour Eiffel", stored.get(0).title);
    }

    @Test
    public void refusesToStoreANewPlaceWithoutTitle() {
        LocationItem place = new LocationItem();
        place.title = "Unknown location";
        place.latitude = 59.9139;
        place.longitude = 10.7522;
        // This place is never saved, so the editor treats it as new.
        LocationActivityPortrait activity = open(place);

        ((EditText) activity.findViewById(R.id.et_title)).setText("");
        backAndAnswerYes(activity);

        // With an empty title, Yes neither finishes the editor nor stores anything; the only
        // feedback is the toast whose text is read from its toast_text view.
        assertFalse(activity.isFinishing());
        assertEquals(0, DatabaseHolder.INSTANCE.helper.loadLocations().size());
        assertEquals(activity.getString(R.string.str_location_title_empty),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
