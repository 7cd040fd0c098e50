package app.track.write;

import android.content.Context;

import com.pelbevik.offlinenavigator.R;

import app.gpslog.GpsLogExtensionParser;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

import i.a.a.b.b_2;
import i.a.a.b.d_2;
import i.a.a.b.e_2;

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
        i.a.a.a parser = new i.a.a.a();
        GpsLogExtensionParser extensionParser = new GpsLogExtensionParser(track);
        parser.a_4.add(extensionParser);

        d_2 gpxTrack = new d_2();
        gpxTrack.b = track.name;

        ArrayList<e_2> gpxTrackPoints = new ArrayList<e_2>();
        for (GpsLogItem point : track.logItems) {
            e_2 gpxPoint = new e_2();
            gpxPoint.b = point.latitude;
            gpxPoint.c = point.longitude;
            gpxPoint.e = point.time;
            gpxPoint.d = point.altitude;
            HashMap<String, Object> pointExtensions = new HashMap<>();
            pointExtensions.put("GpsLogExtensionParser", point.speed);
            gpxPoint.a_4 = pointExtensions;

            gpxTrackPoints.add(gpxPoint);
        }

        gpxTrack.h = gpxTrackPoints;

        b_2 gpxDoc = new b_2();
        gpxDoc.c = context.getString(R.string.app_name);
        HashMap<String, Object> trackExtensions = new HashMap<>();
        trackExtensions.put("GpsLogExtensionParser", track);
        gpxTrack.a_4 = trackExtensions;
        if (gpxDoc.e == null) {
            gpxDoc.e = new HashSet<>();
        }
        gpxDoc.e.add(gpxTrack);

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            parser.a(gpxDoc, outputStream);
            outputStream.close();
            return true;
        } catch (ParserConfigurationException | TransformerException | IOException e) {}

        return false;
    }
}
