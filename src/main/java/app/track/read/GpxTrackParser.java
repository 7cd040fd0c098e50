package app.track.read;

import android.content.Context;
import android.net.Uri;

import app.gpslog.GpsLogExtensionParser;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

import i.a.a.b.b_2;
import i.a.a.b.d_2;
import i.a.a.b.e_2;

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
    public boolean isReadable() {
        i.a.a.a parser = new i.a.a.a();
        try {
            GpsLogExtensionParser extensionParser = new GpsLogExtensionParser(track);
            parser.a_4.add(extensionParser);
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            b_2 gpx = parser.a(inputStream);

            if (gpx.e == null || gpx.e.size() != 0) {
                d_2 track = gpx.e.iterator().next();
                if (track.h == null || track.h.size() == 0) {
                    return false;
                }
                HashMap<String, Object> trackExtensions = track.a_4;
                GpsLog gpsLog = (GpsLog) (trackExtensions != null ? trackExtensions.get("GpsLogExtensionParser") : null);
                if (gpsLog == null) {
                    return false;
                }
                for (e_2 point : track.h) {
                    GpsLogItem logItem = new GpsLogItem();
                    logItem.latitude = point.b;
                    logItem.longitude = point.c;
                    logItem.time = point.e;
                    logItem.altitude = point.d;
                    HashMap<String, Object> pointExtensions = point.a_4;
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
