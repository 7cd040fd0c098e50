/*
 * Checks that NavigatorPreferences loads defaults when nothing is stored, and that the values
 * save() writes are read back by load() into a new instance.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.distance.DistanceUnit;
import app.distance.SpeedUnit;

@RunWith(RobolectricTestRunner.class)
public class NavigatorPreferencesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreSavedAndLoadedBack() {
        NavigatorPreferences saved = new NavigatorPreferences();
        // Nothing is stored yet in the fresh Robolectric application, so these are the defaults:
        // the normal map type and metres.
        saved.load(app);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, saved.mapType);
        assertEquals(DistanceUnit.Meters, saved.distanceUnit);
        saved.mapType = GoogleMap.MAP_TYPE_SATELLITE;
        saved.distanceUnit = DistanceUnit.NauticalMiles;
        saved.speedUnit = SpeedUnit.Knots;
        saved.accuracyLevel = 3;
        saved.gpsLogColor = Color.BLUE;
        saved.save(app);

        // A separate instance shows the values come from storage and not from the object that
        // saved them.
        NavigatorPreferences loaded = new NavigatorPreferences();
        loaded.load(app);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, loaded.mapType);
        assertEquals(DistanceUnit.NauticalMiles, loaded.distanceUnit);
        assertEquals(SpeedUnit.Knots, loaded.speedUnit);
        assertEquals(3, loaded.accuracyLevel);
        assertEquals(Color.BLUE, loaded.gpsLogColor);
    }
}
