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
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

/** Job 14: the place editor, as the location menu's Edit button opens it (request 5). */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityPortraitTest {

    /** DatabaseHolder's helper outlives one test in Robolectric's sandbox, so each test starts with no saved places. */
    @Before
    public void noSavedPlaces() {
        DatabaseHolder.INSTANCE.helper.getWritableDatabase().delete("location", null, null);
    }

    static LocationActivityPortrait open(LocationItem place) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivityPortrait.class);
        intent.putExtra("markerData", place);
        return Robolectric.buildActivity(LocationActivityPortrait.class, intent).setup().get();
    }

    static void backAndAnswerYes(LocationActivityPortrait activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qustom_yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCoordinatesAndSavesTheChangedTitleOnBack() {
        LocationItem place = new LocationItem();
        place.title = "Eiffel Tower";
        place.latitude = 48.8566;
        place.longitude = 2.3522;
        DatabaseHolder.INSTANCE.helper.saveLocation(place);
        // The list reads the place back from the database, as the location menu receives it.
        LocationActivityPortrait activity = open(DatabaseHolder.INSTANCE.helper.loadLocations().get(0));

        assertEquals("48.8566, 2.3522", ((TextView) activity.findViewById(R.id.et_lat_long)).getText().toString());
        Location loc = LocationItem.toLocation(place);
        assertEquals(UnitConverter.toLatitudeDms(loc, 6) + ", " + UnitConverter.toLongitudeDms(loc, 6),
                ((TextView) activity.findViewById(R.id.et_lat_long_dms)).getText().toString());

        ((EditText) activity.findViewById(R.id.et_title)).setText("Tour Eiffel");
        backAndAnswerYes(activity);

        assertTrue(activity.isFinishing());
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
        LocationActivityPortrait activity = open(place);

        ((EditText) activity.findViewById(R.id.et_title)).setText("");
        backAndAnswerYes(activity);

        assertFalse(activity.isFinishing());
        assertEquals(0, DatabaseHolder.INSTANCE.helper.loadLocations().size());
        assertEquals(activity.getString(R.string.str_location_title_empty),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
