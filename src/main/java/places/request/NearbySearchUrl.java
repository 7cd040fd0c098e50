/*
 * Builds a nearby-search request URL around a latitude,longitude point, with a fixed 5000 radius
 * and a types value that callers append to.
 */
package places.request;

public class NearbySearchUrl extends PlacesUrl {
    public StringBuilder types = new StringBuilder();

    public NearbySearchUrl(double lat, double lon) {
        String latString = Double.toString(lat);
        String lonString = Double.toString(lon);
        String locationString = latString + "," + lonString;

        params.put("location", locationString);
        params.put("radius", Integer.toString(5000));
    }

    @Override
    public String toString() {
        // Writes the current types text on each call, and put replaces the earlier value, so
        // repeated calls never duplicate the parameter.
        params.put("types", types.toString());
        return "https://maps.googleapis.com/maps/api/place/search/json" + params.toString();
    }

    @Override
    public String endpoint() {
        return "https://maps.googleapis.com/maps/api/place/search/json";
    }
}
