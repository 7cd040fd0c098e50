/*
 * Checks that the shared TrackRecorder, while recording into a log row the test creates, stores
 * each GPS fix as a log point and adds each step to the log's total distance. The test points the
 * shared DatabaseHolder at a fresh DatabaseHelper, inserts the gpslog row, and resets the
 * recorder's log id and points before feeding fixes through record().
 */
package app.location;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLogItem;

@RunWith(RobolectricTestRunner.class)
public class TrackRecorderTest {

    /**
     * Builds a GPS fix with fixed accuracy and bearing. Its time grows with latitude, so
     * successive fixes have distinct, increasing times.
     */
    static Location fix(double lat, double lon, float speed, double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAltitude(altitude);
        l.setAccuracy(4f);
        l.setBearing(90f);
        l.setTime(1700000000000L + (long) (lat * 1e6));
        return l;
    }

    @Test
    public void fixesWhileRecordingAreStoredWithTheirDistanceSummed() {
        DatabaseHelper helper = DatabaseHolder.INSTANCE.helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("name", "walk");
        values.put("distance", 0);
        values.put("time", System.currentTimeMillis());
        TrackRecorder recorder = TrackRecorder.INSTANCE;
        recorder.logId = helper.getWritableDatabase().insert("gpslog", null, values);
        // The recorder is a single shared instance, so points left by an earlier test are cleared
        // first.
        recorder.points.clear();
        recorder.recording = true;

        recorder.record(fix(60.0, 10.0, 1.5f, 100));
        recorder.record(fix(60.001, 10.0, 2.5f, 110));
        // A network-provider location without coordinates comes between the fixes. The counts of 3
        // below show it is not stored.
        recorder.record(new Location(LocationManager.NETWORK_PROVIDER));
        recorder.record(fix(60.002, 10.0, 3.5f, 105));
        recorder.recording = false;

        List<GpsLogItem> items = helper.loadLogItems(recorder.logId);
        assertEquals(3, items.size());
        assertEquals(3, recorder.points.size());
        assertEquals(60.002, recorder.points.get(2).latitude, 1e-9);
        assertEquals(2.5f, items.get(1).speed, 1e-6);
        assertEquals(110, items.get(1).altitude, 1e-6);
        assertEquals(90f, items.get(1).bearing, 1e-6);
        assertEquals(4f, items.get(1).accuracy, 1e-6);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT distance FROM gpslog WHERE id=?",
                new String[] {String.valueOf(recorder.logId)});
        c.moveToFirst();
        // Two steps of 0.001° latitude, at about 111.2 m each, give 222.4 m.
        assertEquals(222.4, c.getDouble(0), 1.0);
        c.close();
    }
}
