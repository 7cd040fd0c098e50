/*
 * Writes a three-point GpsLog to a temporary GPX file with GpxFileWriter, reads it back with
 * GpxTrackParser, and checks that the name, date and distance survive, along with each point's
 * speed, time, latitude and altitude.
 */
package app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.track.read.GpxTrackParser;
import app.track.write.GpxFileWriter;

@RunWith(RobolectricTestRunner.class)
public class GpxRoundTripTest {

    @Test
    public void theTrackExtensionKeepsNameDateDistanceAndEachPointItsSpeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GpsLog log = new GpsLog();
        log.name = "ride";
        // The date carries 123 ms, so the check below fails if milliseconds are lost on the way.
        log.date = new Date(1700000000123L);
        log.distance = 1234.5f;
        for (int i = 0; i < 3; i++) {
            GpsLogItem item = new GpsLogItem();
            item.latitude = 59.9 + i * 0.0001;
            item.longitude = 10.7;
            item.altitude = 20.5 + i;
            item.time = new Date(1700000060000L + i * 1000);
            // Speeds of 4.25, 5.25 and 6.25 are exact in binary, which lets the delta of 0 below
            // hold.
            item.speed = 4.25f + i;
            log.logItems.add(item);
        }
        File file = File.createTempFile("ride", ".gpx");
        assertTrue(new GpxFileWriter(context, log, file).save());

        GpxTrackParser parser = new GpxTrackParser(context, Uri.fromFile(file));
        assertTrue(parser.read());
        GpsLog read = parser.track;
        assertEquals("ride", read.name);
        assertEquals(log.date, read.date);
        assertEquals(1234.5f, read.distance, 0);
        assertEquals(3, read.logItems.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(log.logItems.get(i).speed, read.logItems.get(i).speed, 0);
            assertEquals(log.logItems.get(i).time, read.logItems.get(i).time);
            // Latitude and altitude may differ only by floating-point noise of 1e-12.
            assertEquals(log.logItems.get(i).latitude, read.logItems.get(i).latitude, 1e-12);
            assertEquals(log.logItems.get(i).altitude, read.logItems.get(i).altitude, 1e-12);
        }
    }
}
