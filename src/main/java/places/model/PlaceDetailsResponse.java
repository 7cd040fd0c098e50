package places.model;

/**
 * Answer of a details request: details is set only when status is OK.
 */
public class PlaceDetailsResponse {
    public PlacesStatusCode.Status status;
    public PlaceDetails details;
}
