/*
 * Opens settings from the main menu's Settings row and changes controls on the general tab (0) and
 * the map tab (1). pressBackAndReload sends a full back key press, checks that the activity
 * finishes, and loads a new NavigatorPreferences from the application context. Each assertion
 * therefore reads the values that were saved, not the state of the screen.
 */
package com.pelbevik.offlinenavigator.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.MainMenuActivityPortrait;
import com.pelbevik.offlinenavigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.colorpicker.ColorPickerDialogFragment;
import app.colorpicker.StateColorDrawable;
import app.distance.DistanceUnit;
import app.distance.SpeedUnit;
import app.settings.MapSettingsFragment;
import app.settings.NavigatorPreferences;

@RunWith(RobolectricTestRunner.class)
public class TabbedSettingsActivityPortraitTest {

    private TabbedSettingsActivityPortrait openFromMainMenu() {
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
        menu.findViewById(R.id.tableRowButtonSettings).performClick();
        return Robolectric.buildActivity(TabbedSettingsActivityPortrait.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private NavigatorPreferences pressBackAndReload(TabbedSettingsActivityPortrait activity) {
        // Down and up are both dispatched, as for a real key press; back is what saves the
        // settings and finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        NavigatorPreferences saved = new NavigatorPreferences();
        // A fresh NavigatorPreferences is loaded, so the values come from storage and not from the
        // activity's own object.
        saved.load(activity.getApplicationContext());
        return saved;
    }

    @Test
    public void generalTabChangesAccuracyUnitsAndCompassAndBackSavesThem() {
        TabbedSettingsActivityPortrait activity = openFromMainMenu();
        ((SeekBar) activity.findViewById(R.id.sb_current_location_accuracy)).setProgress(3);
        // Choosing mph also saves miles as the distance unit, as the assertions below require.
        activity.findViewById(R.id.rb_mph).performClick();
        activity.findViewById(R.id.cb_battery_saving_compass).performClick();
        assertEquals("500 m", ((TextView) activity.findViewById(R.id.tv_current_location_accuracy_value)).getText().toString());

        NavigatorPreferences saved = pressBackAndReload(activity);
        assertEquals(3, saved.accuracyLevel);
        assertEquals(SpeedUnit.Mph, saved.speedUnit);
        assertEquals(DistanceUnit.Miles, saved.distanceUnit);
        assertTrue(saved.useBatterySavingCompass);
    }

    @Test
    public void mapTabChangesMapSettingsAndPicksTheGpsLogColour() {
        TabbedSettingsActivityPortrait activity = openFromMainMenu();
        activity.tabHost.setCurrentTab(1);
        // Idling after the tab switch lets the map tab's views exist before findViewById looks for
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rb_satellite).performClick();
        activity.findViewById(R.id.cb_map_traffic).performClick();
        activity.findViewById(R.id.cb_auto_track_gps_log).performClick();
        ((Spinner) activity.findViewById(R.id.sp_my_location_icon)).setSelection(2);

        activity.findViewById(R.id.cl_gps_log_map_color).performClick();
        // The idle lets the colour picker fragment be added under the tag "ColorPickerDialog".
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerDialogFragment picker = (ColorPickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorPickerDialog");
        ((TableRow) picker.palette.getChildAt(0)).getChildAt(1).performClick();
        int red = 0xFFE53935;
        MapSettingsFragment mapTab = (MapSettingsFragment) activity.pagerAdapter.getItem(1);
        // The map tab's colour square shows the picked colour at once, before anything is saved.
        assertEquals(red, ((StateColorDrawable) mapTab.colorSquare.getDrawable()).color);
        // Pending main-looper work from the pick runs before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        NavigatorPreferences saved = pressBackAndReload(activity);
        // The satellite choice is saved as map type 2.
        assertEquals(2, saved.mapType);
        assertTrue(saved.showTraffic);
        assertTrue(saved.autoTrackGpsLog);
        assertEquals(2, saved.myLocationIcon);
        assertEquals(red, saved.gpsLogColor);
    }
}
