/*
 * Checks the texts UnitConverter builds: distances in metres and speeds in metres per second
 * become a label plus a unit subtitle, and coordinates become degrees, minutes and seconds.
 * distance() joins label and subtitle so that each case compares a single string.
 */
package app.distance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String distance(DistanceUnit unit, double metres, ScaleMode mode) {
        UnitPreferences result = UnitConverter.convert(context, unit, metres, mode);
        return result.label + result.subtitle;
    }

    @Test
    public void distancesPickTheUnitBySizeUnlessTheModeFixesIt() {
        // 999.4 m rounds to 999 and stays in metres. In Default mode 1500 m switches to km with
        // two decimals, while SmallUnits keeps metres and LargeUnits forces km whatever the size.
        assertEquals("999 m", distance(DistanceUnit.Meters, 999.4, ScaleMode.Default));
        assertEquals("1.50 km", distance(DistanceUnit.Meters, 1500, ScaleMode.Default));
        assertEquals("1500 m", distance(DistanceUnit.Meters, 1500, ScaleMode.SmallUnits));
        assertEquals("0.20 km", distance(DistanceUnit.Meters, 200, ScaleMode.LargeUnits));
        // 1609.344 m is exactly one mile, 30.48 m is 100 feet, and 3704 m is two nautical miles of
        // 1852 m each.
        assertEquals("1.00 mi", distance(DistanceUnit.Miles, 1609.344, ScaleMode.Default));
        assertEquals("100 ft", distance(DistanceUnit.Miles, 30.48, ScaleMode.Default));
        assertEquals("2.00 NM", distance(DistanceUnit.NauticalMiles, 3704, ScaleMode.Default));
    }

    @Test
    public void anUnknownDistanceShowsThePlaceholderWithoutUnit() {
        assertEquals("--", distance(DistanceUnit.Meters, -1, ScaleMode.Default));
        // A negative distance and a null unit both produce only --, with no unit text.
        assertEquals("--", distance(null, 10, ScaleMode.Default));
    }

    @Test
    public void speedsAreConvertedFromMetresPerSecond() {
        // 10 m/s × 3.6 = 36.0 km/h, × 2.23694 ≈ 22.4 mph and × 1.94384 ≈ 19.4 kn, each shown with
        // one decimal.
        UnitPreferences kmh = UnitConverter.convert(context, SpeedUnit.Kmh, 10.0);
        assertEquals("36.0 km/h", kmh.label + kmh.subtitle);
        UnitPreferences mph = UnitConverter.convert(context, SpeedUnit.Mph, 10.0);
        assertEquals("22.4 mph", mph.label + mph.subtitle);
        UnitPreferences knots = UnitConverter.convert(context, SpeedUnit.Knots, 10.0);
        assertEquals("19.4 kn", knots.label + knots.subtitle);
    }

    @Test
    public void coordinatesAreWrittenAsDegreesMinutesSecondsWithHemisphere() {
        Location location = new Location("test");
        location.setLatitude(48.8566);
        location.setLongitude(-2.5);
        // 0.8566° × 60 = 51.396′ gives 51′, and 0.396′ × 60 = 23.76″, written with 6 decimals. The
        // negative longitude becomes 2°30′ with W.
        assertEquals("48\u00b051'23.760000\"N", UnitConverter.toLatitudeDms(location, 6));
        assertEquals("2\u00b030'0.000000\"W", UnitConverter.toLongitudeDms(location, 6));
    }
}
