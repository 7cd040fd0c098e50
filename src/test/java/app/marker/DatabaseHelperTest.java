/*
 * Exercises DatabaseHelper against a fresh database in each test. One test saves, loads and
 * deletes a LocationItem; the other saves GPS log points whose step distances are summed into
 * their log's distance column.
 */
package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final OfflineNavigatorApplication app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();

    @Test
    public void aPlaceIsSavedLoadedWithExactCoordinatesAndDeleted() {
        DatabaseHelper helper = new DatabaseHelper(app);
        LocationItem place = new LocationItem();
        place.title = "Eiffel Tower";
        place.address = "Champ de Mars, Paris";
        place.latitude = 48.8584;
        place.longitude = 2.2945;
        place.marker = 3;
        helper.saveLocation(place);
        // saveLocation writes the new row's id back into the item.
        assertTrue(place.rowId > 0);

        List<LocationItem> loaded = helper.loadLocations();
        assertEquals(1, loaded.size());
        assertEquals("Eiffel Tower", loaded.get(0).title);
        // A delta of 0 requires the coordinates to come back with no rounding at all.
        assertEquals(48.8584, loaded.get(0).latitude, 0);
        assertEquals(2.2945, loaded.get(0).longitude, 0);
        assertEquals(3, loaded.get(0).marker);

        assertEquals(1, helper.deleteLocation(loaded.get(0)));
        assertTrue(helper.loadLocations().isEmpty());
    }

    @Test
    public void eachLogPointAddsItsStepToTheLogDistance() {
        DatabaseHelper helper = new DatabaseHelper(app);
        // In the empty table this row gets id 1, which each point's logId below refers to.
        helper.getWritableDatabase().execSQL("INSERT INTO gpslog (name, distance) VALUES ('walk', 0)");
        double[] latitudes = {48.0, 48.001, 48.003};
        for (double latitude : latitudes) {
            GpsLogItem point = new GpsLogItem();
            point.logId = 1;
            point.latitude = latitude;
            point.longitude = 2.0;
            point.time = new Date();
            helper.saveLogItem(point);
        }
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT distance FROM gpslog WHERE id = 1", null);
        assertTrue(cursor.moveToFirst());
        // Steps of 0.001° and 0.002° latitude are about 111.2 m and 222.4 m, summing to 333.6 m.
        // The first point adds nothing, since it has no point before it.
        assertEquals(333.6, cursor.getDouble(0), 1.0);
        cursor.close();
        assertEquals(3, helper.loadLogItems(1).size());
    }
}
