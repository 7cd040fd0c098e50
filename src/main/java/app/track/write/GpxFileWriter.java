/*
 * Writes a GpsLog to a file as a single-track GPX document that GpxTrackParser can read back. Each
 * GpsLogItem becomes a track point with its position, time and elevation, and its speed goes into
 * extension data. The whole GpsLog goes into the track's extension data, and both use the key that
 * GpsLogExtensionParser reads. Accuracy and bearing are not written.
 */
package app.track.write;

import android.content.Context;

import com.pelbevik.offlinenavigator.R;

import app.gpslog.GpsLogExtensionParser;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class GpxFileWriter extends TrackWriter {
    public GpxFileWriter(Context context, GpsLog track, File file) {
        super(context, track, file);
    }

    @Override
    public boolean  save() {
        org.alternativevision.gpx.GPXParser parser = new org.alternativevision.gpx.GPXParser();
        GpsLogExtensionParser extensionParser = new GpsLogExtensionParser(track);
        parser.addExtensionParser(extensionParser);

        Track gpxTrack = new Track();
        gpxTrack.setName(track.name);

        ArrayList<Waypoint> gpxTrackPoints = new ArrayList<Waypoint>();
        for (GpsLogItem point : track.logItems) {
            Waypoint gpxPoint = new Waypoint();
            gpxPoint.setLatitude(point.latitude);
            gpxPoint.setLongitude(point.longitude);
            gpxPoint.setTime(point.time);
            gpxPoint.setElevation(point.altitude);
            HashMap<String, Object> pointExtensions = new HashMap<>();
            pointExtensions.put("GpsLogExtensionParser", point.speed);
            gpxPoint.setExtensionData(pointExtensions);

            gpxTrackPoints.add(gpxPoint);
        }

        gpxTrack.setTrackPoints(gpxTrackPoints);

        GPX gpxDoc = new GPX();
        // The creator attribute is the app name taken from resources.
        gpxDoc.setCreator(context.getString(R.string.app_name));
        HashMap<String, Object> trackExtensions = new HashMap<>();
        trackExtensions.put("GpsLogExtensionParser", track);
        gpxTrack.setExtensionData(trackExtensions);
        // A fresh GPX may have no track collection yet, so one is created before the track is
        // added.
        if (gpxDoc.getTracks() == null) {
            gpxDoc.setTracks(new HashSet<>());
        }
        gpxDoc.getTracks().add(gpxTrack);

        // Returns true once writeGPX finishes; an exception from writing or from closing the file
        // leads to false instead.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            parser.writeGPX(gpxDoc, outputStream);
            return true;
        } catch (ParserConfigurationException | TransformerException | IOException e) {}

        return false;
    }
}
