/*
 * Stands in for the platform geocoding backend behind android.location.Geocoder, which has none
 * under Robolectric. Install with @Config(shadows = StandInGeocoder.class); it answers from the
 * places of the web stand-in's data file (webstub/places.json).
 */
package webstub;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class StandInGeocoder {
    /** How far from a place a point may lie and still get that place's address. */
    static final double REVERSE_RADIUS_METRES = 300;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The addresses of the places nearest to the point, within REVERSE_RADIUS_METRES. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses(WebStandIn.near(latitude, longitude, REVERSE_RADIUS_METRES, ""), maxResults);
    }

    /** The places whose name, address or category hold every word of the text. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return addresses(WebStandIn.named(locationName), maxResults);
    }

    private static List<Address> addresses(List<WebStandIn.Place> places, int maxResults) {
        List<Address> result = new ArrayList<>();
        for (WebStandIn.Place p : places.subList(0, Math.min(maxResults, places.size()))) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, p.street);
            a.setAddressLine(1, p.zip + " " + p.city);
            a.setFeatureName(p.name);
            a.setLocality(p.city);
            a.setPostalCode(p.zip);
            a.setCountryName(p.country);
            a.setCountryCode(p.countryCode);
            a.setLatitude(p.lat);
            a.setLongitude(p.lng);
            a.setPhone(p.phone);
            a.setUrl(p.website);
            result.add(a);
        }
        return result;
    }
}
