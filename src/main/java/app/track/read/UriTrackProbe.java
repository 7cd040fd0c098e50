package app.track.read;

import android.content.Context;
import android.net.Uri;

import app.marker.GpsLog;
import app.marker.GpsLogItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * UriTrackProbe -- reads a tracklog in the CSV form that NoopTrackWriter writes
 */
public class UriTrackProbe extends TrackSource {

    /**
     * Constructor
     *
     * @param context   the context
     * @param uri       the URI of the supposed tracklog
     */
    public UriTrackProbe(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * Try to read the given source into track: the log takes its name from the last column and
     * its date from the first point.
     *
     * @return false if opening or reading failed, true otherwise.
     */
    @Override
    public boolean read() {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            GpsLog log = new GpsLog();
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                String[] fields = line.split(",", 8);
                GpsLogItem item = new GpsLogItem();
                item.time = new Date(Long.parseLong(fields[0].trim()));
                item.latitude = Double.parseDouble(fields[1]);
                item.longitude = Double.parseDouble(fields[2]);
                item.altitude = Double.parseDouble(fields[3]);
                item.speed = Float.parseFloat(fields[4]);
                item.accuracy = Float.parseFloat(fields[5]);
                item.bearing = Float.parseFloat(fields[6]);
                if (log.logItems.isEmpty()) {
                    log.name = fields[7];
                    log.date = item.time;
                }
                log.logItems.add(item);
            }
            reader.close();
            if (log.logItems.isEmpty())
                return false;
            track = log;
            return true;

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }
}
