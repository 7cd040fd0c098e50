package app.distance;

import android.content.Context;
import android.location.Location;

import java.math.BigDecimal;
import java.util.Locale;

import com.pelbevik.offlinenavigator.R;

/**
 * Turns metres and metres per second into text in the user's units, and coordinates into
 * degrees, minutes and seconds. label holds the number, subtitle the unit (with a leading space,
 * since several callers join the two).
 */
public final class UnitConverter {

    public static final double METRES_PER_MILE = 1609.344;
    public static final double METRES_PER_FOOT = 0.3048;
    public static final double METRES_PER_NAUTICAL_MILE = 1852.0;

    private UnitConverter() {
    }

    /**
     * Distance in metres. Default picks the small unit below 1000 m (Meters), below 0.1 mi (Miles)
     * or below 0.1 NM (NauticalMiles), the large one above.
     */
    public static UnitPreferences convert(Context ctx, DistanceUnit unit, double metres, ScaleMode mode) {
        UnitPreferences result = new UnitPreferences(ctx);
        result.subtitle = "";
        if (unit == null || Double.isNaN(metres) || metres < 0) {
            return result;
        }
        double large;
        double small;
        int largeName;
        int smallName;
        switch (unit) {
            case Miles:
                large = metres / METRES_PER_MILE;
                small = metres / METRES_PER_FOOT;
                largeName = R.string.str_units_miles;
                smallName = R.string.str_units_feet;
                break;
            case NauticalMiles:
                large = metres / METRES_PER_NAUTICAL_MILE;
                small = metres;
                largeName = R.string.str_units_nautical_miles;
                smallName = R.string.str_units_metres;
                break;
            default:
                large = metres / 1000.0;
                small = metres;
                largeName = R.string.str_units_kilometres;
                smallName = R.string.str_units_metres;
                break;
        }
        boolean useSmall = mode == ScaleMode.SmallUnits
                || (mode != ScaleMode.LargeUnits && (unit == DistanceUnit.Meters ? metres < 1000 : large < 0.1));
        if (useSmall) {
            result.label = String.valueOf(Math.round(small));
            result.subtitle = ctx.getString(smallName);
        } else {
            result.label = format(large, 2);
            result.subtitle = ctx.getString(largeName);
        }
        return result;
    }

    /** Speed in metres per second; the unit text does not depend on the value. */
    public static UnitPreferences convert(Context ctx, SpeedUnit unit, double metresPerSecond) {
        UnitPreferences result = new UnitPreferences(ctx);
        result.subtitle = "";
        if (unit == null || Double.isNaN(metresPerSecond)) {
            return result;
        }
        switch (unit) {
            case Mph:
                result.label = format(metresPerSecond * 3600.0 / METRES_PER_MILE, 1);
                result.subtitle = ctx.getString(R.string.str_units_mph);
                break;
            case Knots:
                result.label = format(metresPerSecond * 3600.0 / METRES_PER_NAUTICAL_MILE, 1);
                result.subtitle = ctx.getString(R.string.str_units_knots);
                break;
            default:
                result.label = format(metresPerSecond * 3.6, 1);
                result.subtitle = ctx.getString(R.string.str_units_kmh);
                break;
        }
        return result;
    }

    /** Latitude as degrees, minutes and seconds with the hemisphere, seconds to the given decimals. */
    public static String toLatitudeDms(Location loc, int decimals) {
        return toDms(loc.getLatitude(), decimals, 'N', 'S');
    }

    /** Longitude as degrees, minutes and seconds with the hemisphere, seconds to the given decimals. */
    public static String toLongitudeDms(Location loc, int decimals) {
        return toDms(loc.getLongitude(), decimals, 'E', 'W');
    }

    private static String toDms(double value, int decimals, char positive, char negative) {
        BigDecimal totalSeconds = new BigDecimal(Math.abs(value) * 3600.0).setScale(decimals, BigDecimal.ROUND_HALF_UP);
        BigDecimal[] minutesAndSeconds = totalSeconds.divideAndRemainder(BigDecimal.valueOf(60));
        long totalMinutes = minutesAndSeconds[0].longValue();
        return (totalMinutes / 60) + "\u00b0" + (totalMinutes % 60) + "'"
                + minutesAndSeconds[1].toPlainString() + "\"" + (value < 0 ? negative : positive);
    }

    private static String format(double value, int places) {
        return String.format(Locale.US, "%." + places + "f", MapUtils.roundDouble(value, places, BigDecimal.ROUND_HALF_UP));
    }
}
