/*
 * Builds a place-details request URL from the inherited sensor=false parameter plus the given
 * reference.
 */
package places.request;

public class PlaceDetailsUrl extends PlacesUrl {
    public PlaceDetailsUrl(String reference) {
        super();
        params.put("reference", reference);
    }

    @Override
    public String endpoint() {
        return "https://maps.googleapis.com/maps/api/place/details/json";
    }
}
