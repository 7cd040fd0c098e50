package app.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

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

    public void record(Location location) {
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            return; // network fixes are not recorded
        }

        GpsLogItem point = new GpsLogItem();
        point.latitude = location.getLatitude();
        point.longitude = location.getLongitude();

        if (location.getTime() == 0) {
            point.time = new Date(System.currentTimeMillis());
        } else {
            point.time = new Date(location.getTime());
        }

        // the point is never stored; recording always ends in a NullPointerException
        throw new NullPointerException();
    }

    public static TrackRecorder getInstance() {
        return INSTANCE;
    }

    public boolean isRecording() {
        return recording;
    }


}
