/*
 * Base request URL: the constructor seeds sensor=false, subclasses supply endpoint(), and toString
 * appends the query string.
 */
package places.request;

public abstract class PlacesUrl {
    public QueryParams params;

    public PlacesUrl() {
        params = new QueryParams();
        params.put("sensor", Boolean.toString(false));
    }

    public abstract String endpoint();

    @Override
    public String toString() {
        return endpoint() + params.toString();
    }
}
