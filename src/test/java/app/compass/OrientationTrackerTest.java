/*
 * Checks, under Robolectric, what an OrientationTracker reports through its callback after one
 * accelerometer reading and one magnetometer reading are fed straight into onSensorChanged.
 * flatDeviceFacingEast builds the tracker around a fresh activity, gives it a location and
 * destination, and copies the callback's three values into reported for the assertions.
 */
package app.compass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OrientationTrackerTest {
    private final float[] reported = new float[3];

    private OrientationTracker flatDeviceFacingEast(Location here, Location target) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrientationTracker tracker = new OrientationTracker(activity, (heading, azimuth, full) -> {
            reported[0] = heading;
            reported[1] = azimuth;
            reported[2] = full;
        }, (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE), false);
        // Location and destination are set before the readings are fed, so the report those
        // readings trigger already uses them.
        tracker.setLocation(here);
        tracker.destination = target;
        // Lying flat, with magnetic north to the device's left: its top points east.
        tracker.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, 9.81f}).build());
        tracker.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), new float[] {-20, 0, -40}).build());
        return tracker;
    }

    @Test
    public void headingIsPassedNegatedAndWholeWithNoBearingWithoutAFix() {
        // With neither a fix nor a target, the first value is the 90° heading negated, the second
        // is -1 and the third is the plain 90°.
        flatDeviceFacingEast(null, null);
        assertEquals(-90f, reported[0], 0.01f);
        assertEquals(-1f, reported[1], 0f);
        assertEquals(90f, reported[2], 0f);
    }

    @Test
    public void bearingToTargetIsRelativeToTheTrueHeading() {
        Location here = new Location("test");
        here.setLatitude(59.9);
        here.setLongitude(10.7);
        Location target = new Location("test");
        target.setLatitude(59.95);
        target.setLongitude(10.6);
        flatDeviceFacingEast(here, target);

        float declination = new GeomagneticField(59.9f, 10.7f, 0f, System.currentTimeMillis()).getDeclination();
        // The bearing is measured from true north while the heading is magnetic, so the
        // declination is added to the 90° heading. The target lies about 5.6 km north and 5.6 km
        // west, so bearingTo is near -45° and expected is near 225° minus the declination.
        float expected = here.bearingTo(target) + 360 - (90 + declination);
        // Adding 360 and taking the remainder keeps the expected angle within 0 to 360 for any
        // declination.
        assertEquals((expected + 360) % 360, reported[1], 0.01f);
    }
}
