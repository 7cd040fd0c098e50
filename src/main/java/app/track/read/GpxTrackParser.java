/*
 * Reads a GPX document from a content URI into a GpsLog. The log itself comes from the track-level
 * extension data that GpsLogExtensionParser fills under its key. Each track point then adds a
 * GpsLogItem with its position, time, elevation and the speed found in the point's extension data.
 * Only the first track the document yields is used, and track is assigned only on success.
 */
package app.track.read;

import android.content.Context;
import android.net.Uri;

import app.gpslog.GpsLogExtensionParser;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GpxTrackParser extends TrackSource {
    public GpxTrackParser(Context context, Uri uri) {
        super(context, uri);
    }

    @Override
    public boolean read() {
        org.alternativevision.gpx.GPXParser parser = new org.alternativevision.gpx.GPXParser();
        try {
            GpsLogExtensionParser extensionParser = new GpsLogExtensionParser(track);
            parser.addExtensionParser(extensionParser);
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            GPX gpx;
            try {
                gpx = parser.parseGPX(inputStream);
            } finally {
                // Closes the stream even when parsing throws; that exception then reaches the
                // catch below and read returns false.
                inputStream.close();
            }

            if (gpx != null && gpx.getTracks() != null && gpx.getTracks().size() != 0) {
                // Takes the first track from the collection's iterator and ignores any further
                // tracks.
                Track track = gpx.getTracks().iterator().next();
                if (track.getTrackPoints() == null || track.getTrackPoints().size() == 0) {
                    return false;
                }
                HashMap<String, Object> trackExtensions = track.getExtensionData();
                // Without this extension entry the file is rejected, even when it has points.
                GpsLog gpsLog = (GpsLog) (trackExtensions != null ? trackExtensions.get("GpsLogExtensionParser") : null);
                if (gpsLog == null) {
                    return false;
                }
                for (Waypoint point : track.getTrackPoints()) {
                    GpsLogItem logItem = new GpsLogItem();
                    logItem.latitude = point.getLatitude();
                    logItem.longitude = point.getLongitude();
                    logItem.time = point.getTime();
                    logItem.altitude = point.getElevation();
                    HashMap<String, Object> pointExtensions = point.getExtensionData();
                    // Speed is read under the same key GpxFileWriter uses, while accuracy and
                    // bearing stay unset.
                    logItem.speed = (Float) (pointExtensions != null ? pointExtensions.get("GpsLogExtensionParser") : null);
                    gpsLog.logItems.add(logItem);
                }

                // good to go
                this.track = gpsLog;
                return true;
            }
        } catch (ParserConfigurationException | SAXException | IOException e) { }
        return false;
    }
}
