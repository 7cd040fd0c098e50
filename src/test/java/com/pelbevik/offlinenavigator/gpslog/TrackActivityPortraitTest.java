/*
 * Tests the GPS log list screen: listing, sorting, deleting and opening logs on the map, and
 * importing GPX and CSV files written from a seeded log. Logs come from
 * TabbedGpsLogActivityPortraitTest.seedLog through the helper set in DatabaseHolder. The screen's
 * own fields, such as tracks, tracksList, sortSpinner, the buttons and progressLayout, are read
 * directly. Dialogs and imports finish only after idling the main looper, and the import waits
 * also sleep in real time.
 */
package com.pelbevik.offlinenavigator.gpslog;

import static com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortraitTest.click;
import static com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortraitTest.idle;
import static com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortraitTest.seedLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelbevik.offlinenavigator.MapActivity;
import com.pelbevik.offlinenavigator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.track.write.GpxFileWriter;
import app.track.write.NoopTrackWriter;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityPortraitTest {
    DatabaseHelper helper;
    TrackActivityPortrait activity;

    @Before
    public void setUp() {
        helper = DatabaseHolder.INSTANCE.helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    void open() {
        // The screen is opened without extras and idled so its list is filled before tests read
        // it.
        activity = Robolectric.buildActivity(TrackActivityPortrait.class).setup().get();
        idle();
    }

    String firstName() {
        // Reads the screen's data list, which follows the chosen sort, instead of a row view.
        return activity.tracks.get(0).name;
    }

    @Test
    public void listsSortsAndDeletesLogs() {
        seedLog(helper, "alpha", 1700000000000L, 0.001);
        // beta starts 90,000 s after alpha and uses 0.01° steps, about 2.23 km in total, ten times
        // alpha's length.
        seedLog(helper, "beta", 1700090000000L, 0.01);
        open();

        assertEquals(2, activity.tracksList.getCount());
        View row = activity.tracksList.getChildAt(0);
        // With no sort chosen, beta is listed first, and the count in brackets matches the three
        // points seedLog stores.
        assertEquals("beta (3 logs)", ((TextView) row.findViewById(R.id.textViewTrackName)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textViewTrackLength)).getText().toString().startsWith("Distance: 2.23"));
        // Positions 1 and 2 flip which log comes first.
        activity.sortSpinner.setSelection(1);
        idle();
        assertEquals("alpha", firstName());
        activity.sortSpinner.setSelection(2);
        idle();
        assertEquals("beta", firstName());

        // After sort position 2, beta is child 0, so child 1 is alpha; checking it enables delete.
        activity.tracksList.getChildAt(1).findViewById(R.id.checkBoxTrack).performClick();
        assertTrue(activity.deleteButton.isEnabled());
        activity.deleteButton.performClick();
        idle();
        click((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoCancelDialogFragment"),
                R.id.qustom_yes_button);

        // After the deletion nothing is checked, so delete and view are both disabled again.
        assertEquals(1, activity.tracksList.getCount());
        assertEquals("beta", firstName());
        assertFalse(activity.deleteButton.isEnabled());
        assertFalse(activity.viewButton.isEnabled());
        assertEquals(1, helper.getReadableDatabase().rawQuery("SELECT * FROM gpslog", null).getCount());

        activity.tracksList.getChildAt(0).findViewById(R.id.checkBoxTrack).performClick();
        // The checked log is handed to the map in the gpsLogs list extra.
        activity.viewButton.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        List<GpsLog> shown = map.getParcelableArrayListExtra("gpsLogs");
        assertEquals("beta", shown.get(0).name);
    }

    /** Picks the file through the import menu item and waits for the import to end. */
    void importFile(int menuItem, int requestCode, File file) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(menuItem);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(requestCode, pick.requestCode);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits while the progress layout is visible, for up to 500 rounds of 10 ms. If the layout
        // is already hidden when first checked, there is no wait at all.
        for (int i = 0; i < 500 && activity.progressLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void exportedGpxAndCsvFilesImportBackWithTheSamePoints() throws Exception {
        GpsLog log = seedLog(helper, "walk", 1700000000000L, 0.001);
        // The writers need the points, and seedLog does not attach them to the log it returns.
        log.logItems = helper.loadLogItems(log.logId);
        File gpx = File.createTempFile("walk", ".gpx");
        File csv = File.createTempFile("walk", ".csv");
        assertTrue(new GpxFileWriter(RuntimeEnvironment.getApplication(), log, gpx).save());
        // The CSV file comes from NoopTrackWriter, and the test expects it to import through the
        // CSV menu item.
        assertTrue(new NoopTrackWriter(RuntimeEnvironment.getApplication(), log, csv).save());
        open();

        // GPX import uses request code 2 and CSV import uses request code 1.
        importFile(R.id.action_import_gpx, 2, gpx);
        importFile(R.id.action_import_csv, 1, csv);

        // The seeded log plus one log per import gives three, and the loop below checks the seeded
        // log against itself as well.
        assertEquals(3, activity.tracksList.getCount());
        for (GpsLog imported : activity.tracks) {
            assertEquals("walk", imported.name);
            assertEquals(log.date, imported.date);
            assertEquals(log.distance, imported.distance, 0.01);
            List<GpsLogItem> items = helper.loadLogItems(imported.logId);
            assertEquals(3, items.size());
            for (int i = 0; i < 3; i++) {
                // Coordinates must come back within 1e-9 degrees and time and speed exactly, so
                // both formats keep full precision for these values.
                assertEquals(log.logItems.get(i).latitude, items.get(i).latitude, 1e-9);
                assertEquals(log.logItems.get(i).longitude, items.get(i).longitude, 1e-9);
                assertEquals(log.logItems.get(i).time, items.get(i).time);
                assertEquals(log.logItems.get(i).speed, items.get(i).speed, 0);
            }
        }
    }
}
