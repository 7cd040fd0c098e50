/*
 * Drives the portrait compass screen under Robolectric, opening it the way a user would from the
 * main menu, and checks what it shows once sensor readings and a location arrive. setUp registers
 * a shadow accelerometer and magnetometer and grants location permissions. faceEast sends one
 * reading of each to the listeners already registered, and endAngle and top read where a view has
 * been rotated to and where it sits. The second test goes from the saved-places list, through its
 * row menu, into navigation, switches between the compass, rotating-map and overhead-map views,
 * and then recreates the screen.
 */
package com.pelbevik.offlinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;

import app.distance.DistanceUnit;
import app.distance.SpeedUnit;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityPortraitTest {
    private OfflineNavigatorApplication app;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void setUp() {
        app = (OfflineNavigatorApplication) RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        // The shadow manager offers only sensors added here, so without them the screens would
        // have no accelerometer or magnetometer to register for.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // Fine and coarse location are granted so that the screen is allowed to ask for location
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private MainMenuActivityPortrait mainMenu() {
        return Robolectric.buildActivity(MainMenuActivityPortrait.class).setup().get();
    }

    /** Lying flat with magnetic north to the device's left, so its top points east. */
    private void faceEast() {
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        // Gravity along z alone means the device lies flat. sendSensorEventToListeners reaches
        // only listeners already registered, so call this after the screen is set up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, 0, -40}).build(), magnetometer);
    }

    private static float endAngle(View view) throws Exception {
        // mToDegrees is RotateAnimation's private end angle. The view's current animation must be
        // a RotateAnimation, or getFloat throws.
        Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
        to.setAccessible(true);
        return to.getFloat(view.getAnimation());
    }

    private static int top(View view) {
        int[] at = new int[2];
        // Index 1 of the window location is the view's top edge.
        view.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void plainCompassTurnsTheDialToTheHeading() throws Exception {
        MainMenuActivityPortrait menu = mainMenu();
        // The click starts the compass screen's intent, which the shadow keeps so that
        // getNextStartedActivity can hand it over.
        menu.findViewById(R.id.tableRowCompass).performClick();
        CompassActivityPortrait activity = Robolectric.buildActivity(CompassActivityPortrait.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        faceEast();

        assertEquals("90°E", ((TextView) activity.findViewById(R.id.tv_compass_bearing)).getText().toString());
        // The dial turns against the heading, so a 90° heading ends at -90°.
        assertEquals(-90f, endAngle(activity.findViewById(R.id.compass)), 0f);
        assertTrue(activity.findViewById(R.id.compass).getHeight() > 0);
        // The view-switching buttons stay hidden in the plain compass.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_buttons).getVisibility());
    }

    @Test
    public void navigationShowsDistanceAndSpeedInTheChosenUnitsAndSwitchesViews() throws Exception {
        // These are set before any screen opens, so distance and speed are shown in miles and mph.
        app.settingsHelper.speedUnit = SpeedUnit.Mph;
        app.settingsHelper.distanceUnit = DistanceUnit.Miles;
        LocationItem target = new LocationItem();
        target.title = "Harbour";
        target.address = "Pier 4";
        target.latitude = 63.75; // Iqaluit, where the declination is about -24°
        target.longitude = -68.5;
        // The target is saved through a fresh helper in the shared holder, so it is the only row
        // in the list clicked below.
        DatabaseHolder.INSTANCE.helper = new DatabaseHelper(app);
        DatabaseHolder.INSTANCE.helper.saveLocation(target);

        // My locations, then the row menu's first entry: navigate with the compass.
        MainMenuActivityPortrait menu = mainMenu();
        menu.findViewById(R.id.tableRowMyLocations).performClick();
        MarkerActivityPortrait places = Robolectric.buildActivity(MarkerActivityPortrait.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf((ListView) places.findViewById(R.id.listMarkers)).performItemClick(0);
        // Idling lets the row's menu dialog appear before its first entry is picked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_location_context_menu)).performItemClick(0);
        ActivityController<CompassActivityPortrait> compass = Robolectric.buildActivity(CompassActivityPortrait.class,
                shadowOf(places).getNextStartedActivity()).setup();
        CompassActivityPortrait activity = compass.get();
        // Lets work the screen posted during startup run before the location arrives.
        shadowOf(Looper.getMainLooper()).idle();

        Location here = new Location("gps");
        here.setLatitude(63.75);
        here.setLongitude(-68.55);
        here.setSpeed(10f);
        // The fix lies 0.05° of longitude west of the target at the same latitude: 0.05 × 111.32
        // km × cos 63.75° ≈ 2.46 km, which is 1.53 mi. Its 10 m/s is 22.4 mph.
        app.notifyListeners(here);
        // Advancing the main looper by one second lets delayed updates caused by the fix run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        faceEast();

        // Once a fix has arrived, the waiting-for-GPS panel is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_waiting_for_gps).getVisibility());
        assertEquals("1.53", ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals(" mi", ((TextView) activity.findViewById(R.id.tv_distance_unit)).getText().toString());
        assertEquals("22.4", ((TextView) activity.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals(" mph", ((TextView) activity.findViewById(R.id.tv_speed_unit)).getText().toString());
        assertEquals("90°E", ((TextView) activity.findViewById(R.id.tv_compass_bearing_navigate)).getText().toString());
        // The arrow turns to the bearing minus the true heading: magnetic heading plus declination.
        float declination = new GeomagneticField(63.75f, -68.55f, 0f, System.currentTimeMillis()).getDeclination();
        // The target lies almost due east, so the bearing is close to 90°. Adding 360 and taking
        // the remainder keeps the expected angle within 0 to 360 even with the large negative
        // declination here.
        assertEquals((here.bearingTo(LocationItem.toLocation(target)) - 90 - declination + 360) % 360, endAngle(activity.findViewById(R.id.arrow)), 0.5f);
        // The dial and arrow fill the space between the info lines and the view buttons at the bottom.
        View arrow = activity.findViewById(R.id.arrow), buttons = activity.findViewById(R.id.menu_buttons);
        assertTrue(arrow.getHeight() > 0 && activity.findViewById(R.id.compass).getHeight() > 0);
        // The arrow's top must be at or below the bottom edge of the stats table.
        assertTrue(top(arrow) >= top(activity.findViewById(R.id.tl_compass_stats)) + activity.findViewById(R.id.tl_compass_stats).getHeight());
        // The buttons' bottom equals their parent's height only when they sit flush with its
        // bottom edge.
        assertEquals(((View) buttons.getParent()).getHeight(), buttons.getBottom());
        Toolbar toolbar = activity.findViewById(R.id.compass_toolbar);
        TextView title = (TextView) toolbar.getChildAt(0);
        // The toolbar's first child is taken to be its title view, and it must show the action bar
        // title.
        assertEquals(activity.getSupportActionBar().getTitle(), title.getText());
        // 4.5:1 is the WCAG minimum contrast for normal text, checked here against the app's dark
        // colour.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), app.getColor(R.color.offlinenavigator_color_dark)) >= 4.5);
        // Level 45 on a scale of 50 is 45 / 50 = 90 %, shown as 90.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90", ((TextView) activity.findViewById(R.id.tv_battery)).getText().toString());

        activity.findViewById(R.id.btnRotatingMapButton).performClick();
        // Readings are sent again after the switch, so that the rotating map takes the 90° heading
        // as its camera bearing.
        faceEast();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapCompassLayout).getVisibility());
        // The rotating map tilts its camera to 65.5° and centres it on the fix's longitude.
        assertEquals(65.5f, activity.map.getCameraPosition().tilt, 0f);
        assertEquals(90f, activity.map.getCameraPosition().bearing, 0f);
        assertEquals(-68.55, activity.map.getCameraPosition().target.longitude, 1e-6);

        activity.findViewById(R.id.btnOverheadMapButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.small_map_arrow).getVisibility());
        // -68.525 lies halfway between the fix at -68.55 and the target at -68.5, so the overhead
        // map centres between the two.
        assertEquals(-68.525, activity.map.getCameraPosition().target.longitude, 1e-3);

        shadowOf(activity).clickMenuItem(R.id.action_calibrate);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the fragment transaction commit before the fragment is looked up by its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("CalibrateDialogFragment"));
        shadowOf(activity).clickMenuItem(R.id.action_lock_orientation);
        // Locking the orientation while in portrait requests SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // Recreated (a configuration change), the screen stays in the overhead map view.
        activity = compass.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btnOverheadMapButton).isSelected());
        assertFalse(activity.findViewById(R.id.btnCompassButton).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapCompassLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.compassImagesLayout).getVisibility());
    }
}
