/*
 * Exercises the GPS log detail screen on a log seeded straight into the database. It covers the
 * statistics page, the chart renderer's text sizes, renaming on back, cursor cleanup, page
 * rebuilds after recording stops, GPX and CSV export, and the Google Earth and Facebook hand-offs.
 * Every test goes through seedLog and open, and the helper they use is the one in
 * DatabaseHolder.INSTANCE, reset in setUp. Dialogs are DialogFragments found by tag after idling,
 * and their buttons are pressed through click, which idles again so the outcome is visible.
 * seedLog, click and idle are also used by TrackActivityPortraitTest.
 */
package com.pelbevik.offlinenavigator.gpslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelbevik.offlinenavigator.FacebookGpsActivityPortrait;
import com.pelbevik.offlinenavigator.R;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.location.TrackRecorder;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;

@RunWith(RobolectricTestRunner.class)
public class TabbedGpsLogActivityPortraitTest {
    /**
     * Set in setUp for each test.
     */
    Application app;
    DatabaseHelper helper;

    /** Stores a log of three points step degrees of latitude apart, at 1.5, 2.5 and 3.5 m/s. */
    static GpsLog seedLog(DatabaseHelper helper, String name, long start, double step) {
        GpsLog log = new GpsLog();
        log.name = name;
        log.date = new Date(start);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("distance", 0);
        values.put("time", start);
        // The log row is inserted by hand with distance 0, and its generated id is what ties the
        // points to it.
        log.logId = helper.getWritableDatabase().insert("gpslog", null, values);
        for (int i = 0; i < 3; i++) {
            GpsLogItem item = new GpsLogItem();
            item.logId = log.logId;
            item.latitude = 60.0 + i * step;
            item.longitude = 10.25;
            // Points are one minute apart with altitudes 100, 110 and 120, which gives the
            // 00:02:00 duration and the 20 m gain the statistics test expects.
            item.time = new Date(start + 60000L * i);
            item.speed = 1.5f + i;
            item.altitude = 100 + 10 * i;
            helper.saveLogItem(item);
        }
        // The distance is read back after the points are saved rather than computed here, so
        // log.distance holds whatever the helper stored for the row. The cursor is closed so the
        // cursor-leak test does not count it.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT distance FROM gpslog WHERE id=" + log.logId, null);
        c.moveToFirst();
        log.distance = c.getFloat(0);
        c.close();
        return log;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button inside the fragment's dialog, then idles so the click's effects have run
     * before the caller asserts.
     */
    static void click(DialogFragment dialog, int buttonId) {
        dialog.getDialog().findViewById(buttonId).performClick();
        idle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new helper, kept both in this field and in the shared holder the
        // screens read from.
        helper = DatabaseHolder.INSTANCE.helper = new DatabaseHelper(app);
        // Export writes under external storage, which needs a mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    TabbedGpsLogActivityPortrait open(GpsLog log) {
        // The log is passed whole as the gpslog extra; idling after setup lets posted page work
        // finish before tests look up views.
        Intent intent = new Intent(app, TabbedGpsLogActivityPortrait.class).putExtra("gpslog", log);
        TabbedGpsLogActivityPortrait activity = Robolectric.buildActivity(TabbedGpsLogActivityPortrait.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    /**
     * Looks up a text view inside one statistics row layout, because the rows share inner ids such
     * as tv_value.
     */
    static String row(View screen, int rowId, int textId) {
        return ((TextView) screen.findViewById(rowId).findViewById(textId)).getText().toString();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showsStatisticsAndChartAndRenamesOnBack() throws Exception {
        GpsLog log = seedLog(helper, "walk", 1700000000000L, 0.001);
        TabbedGpsLogActivityPortrait activity = open(log);

        View screen = activity.findViewById(R.id.tabviewpager);
        // Two steps of 0.001° latitude near 60° N come to about 223 m.
        assertEquals("223", row(screen, R.id.total_distance_layout, R.id.tv_value));
        // Speeds of 1.5, 2.5 and 3.5 m/s give a top speed of 3.5 × 3.6 = 12.6 and a mean of 2.5 ×
        // 3.6 = 9.0, so both are shown in km/h.
        assertEquals("12.6", row(screen, R.id.top_speed_layout, R.id.tv_value));
        assertEquals("9.0", row(screen, R.id.average_speed_layout, R.id.tv_value));
        assertEquals("20", row(screen, R.id.elevation_gain, R.id.tv_value));
        assertEquals("00:02:00", row(screen, R.id.total_time_layout, R.id.tv_value));
        FrameLayout chart = screen.findViewById(R.id.track_chart);
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // Title 16sp and legend 12sp, in pixels at xhdpi.
        Field renderer = GraphicalView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        assertEquals(32f, ((XYMultipleSeriesRenderer) renderer.get(chart.getChildAt(0))).getChartTitleTextSize(), 0.01f);
        assertEquals(24f, ((XYMultipleSeriesRenderer) renderer.get(chart.getChildAt(0))).getLegendTextSize(), 0.01f);

        ((EditText) screen.findViewById(R.id.et_title)).setText("evening walk");
        // Going back with an edited title brings up the save question; yes is expected to store
        // the new name and finish the screen.
        activity.onBackPressed();
        idle();
        click((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoCancelDialogFragment"),
                R.id.qustom_yes_button);

        assertTrue(activity.isFinishing());
        // Only one log exists, so the first row is the renamed one.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT name FROM gpslog", null);
        c.moveToFirst();
        assertEquals("evening walk", c.getString(0));
        c.close();
    }

    @Test
    public void storingAndOpeningALogLeavesNoCursorOpen() {
        final List<Cursor> cursors = new ArrayList<>();
        // Every cursor the helper's database creates is recorded through this factory. It is
        // installed before seedLog first opens the database, so seedLog's cursors and the screen's
        // are all counted.
        helper.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }).build());
        open(seedLog(helper, "walk", 1700000000000L, 0.001));

        int open = 0;
        // Counts the cursors still open after the screen has loaded its data; any left open fails
        // the test.
        for (Cursor cursor : cursors)
            open += cursor.isClosed() ? 0 : 1;
        assertEquals(0, open);
    }

    @Test
    public void pagesComeBackAfterTheirViewsWereDestroyedWithTheButtonsOnOnceRecordingStopped() {
        // While recording, the Google Earth button starts disabled. The flag is cleared before
        // asserting so the shared recorder is not left recording for other tests.
        TrackRecorder.INSTANCE.recording = true;
        TabbedGpsLogActivityPortrait activity = open(seedLog(helper, "walk", 1700000000000L, 0.001));
        TrackRecorder.INSTANCE.recording = false;
        assertFalse(activity.findViewById(R.id.buttonGoogleEarth).isEnabled());

        // A pager lets go of a page by detaching its fragment and takes it back by attaching it.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Each page's view is destroyed and recreated. The rebuilt pages are expected to show the
        // chart again and to see recording off, which enables both buttons.
        for (Fragment page : fragments.getFragments()) {
            fragments.beginTransaction().detach(page).commitNow();
            fragments.beginTransaction().attach(page).commitNow();
        }
        assertTrue(activity.findViewById(R.id.track_chart) != null);
        assertTrue(activity.findViewById(R.id.buttonGoogleEarth).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonShareFacebook).isEnabled());
    }

    @Test
    public void exportsGpxAndCsvToStorage() {
        TabbedGpsLogActivityPortrait activity = open(seedLog(helper, "walk", 1700000000000L, 0.001));
        // Both exports are expected under an OfflineNavigator folder in external storage, with
        // files of the same name.
        File folder = new File(Environment.getExternalStorageDirectory(), "OfflineNavigator");

        for (int item : new int[] {R.id.action_export_gpx, R.id.action_export_csv}) {
            // Each menu item opens the export dialog, and its start button writes the file before
            // the next loop pass.
            shadowOf(activity).clickMenuItem(item);
            idle();
            click((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileExportDialogFragment"),
                    R.id.qustom_start_export_button);
        }

        assertTrue(new File(folder, "OfflineNavigator.gpx").length() > 0);
        assertTrue(new File(folder, "OfflineNavigator.csv").length() > 0);
    }

    @Test
    public void googleEarthGetsTheKmlFileAndFacebookTheLog() {
        // Google Earth is registered as installed, with an activity that views KML and KMZ types,
        // so a view intent for those types has an activity to resolve to.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo earthPackage = new PackageInfo();
        earthPackage.packageName = "com.google.earth";
        earthPackage.versionCode = 13246120;
        packages.installPackage(earthPackage);
        ComponentName earth = new ComponentName("com.google.earth", "com.google.earth.EarthActivity");
        packages.addActivityIfNotPresent(earth);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/vnd.google-earth.kml+xml");
            filter.addDataType("application/vnd.google-earth.kmz");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception for malformed types; with these fixed types
            // it would become a test failure if it were ever thrown.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(earth, filter);

        TabbedGpsLogActivityPortrait activity = open(seedLog(helper, "walk", 1700000000000L, 0.001));
        activity.findViewById(R.id.buttonGoogleEarth).performClick();
        idle();
        // The Google Earth dialog is confirmed with its ok button, not yes.
        click((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YesNoCancelDialogFragment"),
                R.id.qustom_ok_button);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", view.getType());
        assertEquals("tour", view.getStringExtra("com.google.earth.EXTRA.tour_feature_id"));
        // The intent's data is a file URI, so its path names the written KML file on disk.
        File kml = new File(view.getData().getPath());
        assertTrue(kml.getName().endsWith(".kml") && kml.length() > 0);

        activity.findViewById(R.id.buttonShareFacebook).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookGpsActivityPortrait.class.getName(), share.getComponent().getClassName());
        // The Facebook screen is built from the intent the button started and is expected to show
        // the seeded log's name.
        FacebookGpsActivityPortrait facebook = Robolectric.buildActivity(FacebookGpsActivityPortrait.class, share)
                .setup().get();
        assertEquals("walk", ((TextView) facebook.findViewById(R.id.tv_facebook_log_name)).getText().toString());
    }
}
