package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.distance.DistanceUnit;
import app.distance.ScaleMode;
import app.distance.UnitConverter;
import app.distance.UnitPreferences;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

/** Job 13: My locations, opened as the main menu's row opens it (with the current place). */
@RunWith(RobolectricTestRunner.class)
public class MarkerActivityPortraitTest {

    /** DatabaseHolder's helper outlives one test in Robolectric's sandbox, so each test starts with no saved places. */
    @Before
    public void noSavedPlaces() {
        DatabaseHolder.INSTANCE.helper.getWritableDatabase().delete("location", null, null);
    }

    static LocationItem save(String title, double lat, double lon, int icon) {
        LocationItem item = new LocationItem();
        item.title = title;
        item.latitude = lat;
        item.longitude = lon;
        item.marker = icon;
        DatabaseHolder.INSTANCE.helper.saveLocation(item);
        return item;
    }

    static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((LocationItem) list.getAdapter().getItem(i)).title);
        return titles;
    }

    static void sortBy(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSortsAndDeletesSavedPlaces() {
        OfflineNavigatorApplication app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();
        app.settingsHelper.distanceUnit = DistanceUnit.Miles;
        Location here = new Location("gps");
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        app.lastLocation = here;
        LocationItem louvre = save("Louvre", 48.8606, 2.3376, 3);
        save("Arc de Triomphe", 48.8738, 2.2950, 1);
        save("Bakery", 48.8590, 2.2950, 5);

        Intent intent = new Intent(app, MarkerActivityPortrait.class);
        intent.putExtra("markerData", app.createCurrentLocationMarker(null));
        MarkerActivityPortrait activity = Robolectric.buildActivity(MarkerActivityPortrait.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listMarkers);
        Spinner sort = activity.findViewById(R.id.spinner_sort_order);
        shadowOf(list).populateItems();

        View louvreRow = list.getChildAt(shown(list).indexOf("Louvre"));
        assertEquals("Louvre", ((TextView) louvreRow.findViewById(R.id.textViewMarkerName)).getText().toString());
        Location at = LocationItem.toLocation(louvre);
        UnitPreferences distance = UnitConverter.convert(app, DistanceUnit.Miles, here.distanceTo(at), ScaleMode.Default);
        assertEquals(distance.label + app.getString(R.string.str_units_miles),
                ((TextView) louvreRow.findViewById(R.id.textViewDistance)).getText().toString());

        sortBy(sort, 2);
        assertEquals(List.of("Bakery", "Arc de Triomphe", "Louvre"), shown(list));
        sortBy(sort, 1);
        assertEquals(List.of("Arc de Triomphe", "Louvre", "Bakery"), shown(list));
        sortBy(sort, 0);
        assertEquals(List.of("Arc de Triomphe", "Bakery", "Louvre"), shown(list));

        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.checkBoxMarker).performClick();
        activity.findViewById(R.id.buttonDeleteMarkers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.qustom_yes_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, DatabaseHolder.INSTANCE.helper.loadLocations().size());
        assertFalse(shown(list).contains("Louvre"));
        sortBy(sort, 2);
        assertEquals(List.of("Bakery", "Arc de Triomphe"), shown(list));
    }
}
