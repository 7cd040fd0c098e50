package app.track.write;

import android.content.Context;

import app.marker.GpsLog;
import app.marker.GpsLogItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The CSV writer: a header line, then one line per point with the time in epoch milliseconds and
 * the log's name last (UriTrackProbe reads it back).
 */
public class NoopTrackWriter extends TrackWriter {
    public static final String HEADER = "time,latitude,longitude,altitude,speed,accuracy,bearing,name";

    public NoopTrackWriter(Context context, GpsLog track, File file) {
        super(context, track, file);
    }

    @Override
    public boolean save() {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println(HEADER);
            for (GpsLogItem item : track.logItems) {
                out.println(item.time.getTime() + "," + item.latitude + "," + item.longitude + "," + item.altitude + ","
                        + item.speed + "," + item.accuracy + "," + item.bearing + "," + track.name);
            }
            return !out.checkError();
        } catch (IOException e) {
            return false;
        }
    }
}
