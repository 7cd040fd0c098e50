package places.model;

/**
 * The status values that the Google Places web service answers with.
 */
public class PlacesStatusCode {
    public enum Status {
        OK, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST, UNKNOWN_ERROR, NOT_FOUND;

        /** An unknown or missing status reads as UNKNOWN_ERROR. */
        public static Status parse(String status) {
            try {
                return valueOf(status);
            } catch (RuntimeException e) {
                return UNKNOWN_ERROR;
            }
        }
    }
}
