/*
 * Records GPS fixes for the current track. Each point is saved to the database under logId, and
 * its coordinates are also kept in memory in points. A single enum constant holds this state for
 * the whole app.
 */
package app.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import app.marker.DatabaseHolder;
import app.marker.GpsLogItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public enum TrackRecorder {
    INSTANCE;

    public List<LatLng> points = new ArrayList<>();
    public boolean recording = false;
    /** Id of the gpslog row being recorded; set by whoever starts the recording. */
    public long logId = -1;

    TrackRecorder() { }

    /**
     * Does not look at recording, so callers decide when to call it. Each fix that is not from the
     * network provider becomes one saved GpsLogItem and one entry in points.
     */
    public void record(Location location) {
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            return; // network fixes are not recorded
        }

        GpsLogItem point = new GpsLogItem();
        point.latitude = location.getLatitude();
        point.longitude = location.getLongitude();

        // A fix with time 0 is stamped with the current clock instead.
        if (location.getTime() == 0) {
            point.time = new Date(System.currentTimeMillis());
        } else {
            point.time = new Date(location.getTime());
        }

        point.speed = location.getSpeed();
        point.altitude = location.getAltitude();
        point.accuracy = location.getAccuracy();
        point.bearing = location.getBearing();
        point.logId = logId;
        // Uses logId as it stands, so it has to be set before the first fix is recorded.
        DatabaseHolder.INSTANCE.helper.saveLogItem(point);
        points.add(new LatLng(point.latitude, point.longitude));
    }

    public static TrackRecorder getInstance() {
        return INSTANCE;
    }

    public boolean isRecording() {
        return recording;
    }


}
