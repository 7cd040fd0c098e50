/*
 * Calls the Places web service over HttpURLConnection and turns its JSON into model objects. Both
 * searchPlaces and getPlaceDetails go through get, which adds the API key, reads the whole body
 * and parses it. The request in flight is kept in connection so that cancel, called from another
 * thread, can disconnect it. The status is parsed apart from the results, so an error status can
 * arrive with no results.
 */
package places;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import places.model.PlaceDetails;
import places.model.PlaceItem;
import places.model.PlaceReview;
import places.model.PlacesResponse;
import places.model.PlacesStatusCode;
import places.model.PlaceDetailsResponse;
import places.request.NearbySearchUrl;
import places.request.PlaceDetailsUrl;
import places.request.PlacesUrl;

/**
 * Client of the Google Places web service: places near a point and the details of one place.
 * cancel() may be called from another thread and aborts the request in flight.
 */
public class PlacesApi {
    public final String apiKey;
    /**
     * volatile so that cancel on another thread sees the connection set by get; it is null between
     * requests.
     */
    private volatile HttpURLConnection connection;

    public PlacesApi(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Places within radius metres of lat, lng whose text matches keyword. */
    public PlacesResponse searchPlaces(String types, String keyword, int radius, double lat, double lng)
            throws IOException, JSONException {
        NearbySearchUrl url = new NearbySearchUrl(lat, lng);
        url.params.put("radius", Integer.toString(radius));
        // The keyword is URL-encoded as UTF-8 here, before it is stored as a parameter.
        url.params.put("keyword", URLEncoder.encode(keyword, "UTF-8"));
        url.types.append(types);
        JSONObject json = get(url);
        PlacesResponse response = new PlacesResponse();
        response.status = PlacesStatusCode.Status.parse(json.optString("status"));
        JSONArray results = json.optJSONArray("results");
        // A response without a results array gives an empty list.
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            // A result without geometry.location throws JSONException, which fails the whole
            // search.
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            PlaceItem place = new PlaceItem();
            // Falls back to the reference field when place_id is absent, just as the address falls
            // back to formatted_address when vicinity is absent.
            place.placeId = result.optString("place_id", result.optString("reference"));
            place.name = result.optString("name");
            place.address = result.optString("vicinity", result.optString("formatted_address"));
            place.latitude = location.getDouble("lat");
            place.longitude = location.getDouble("lng");
            place.rating = result.optDouble("rating", 0);
            response.results.add(place);
        }
        return response;
    }

    public PlaceDetailsResponse getPlaceDetails(String placeId)
            throws ClientProtocolException, JSONException, IOException {
        JSONObject json = get(new PlaceDetailsUrl(placeId));
        PlaceDetailsResponse response = new PlaceDetailsResponse();
        response.status = PlacesStatusCode.Status.parse(json.optString("status"));
        JSONObject result = json.optJSONObject("result");
        // Without a result object the response gets no details.
        if (result != null) {
            PlaceDetails details = new PlaceDetails();
            // The local phone number comes first, then the international one, else null; the
            // website falls back to the url field in the same way.
            details.phone = result.optString("formatted_phone_number", result.optString("international_phone_number", null));
            details.website = result.optString("website", result.optString("url", null));
            JSONArray reviews = result.optJSONArray("reviews");
            for (int i = 0; reviews != null && i < reviews.length(); i++) {
                JSONObject r = reviews.getJSONObject(i);
                PlaceReview review = new PlaceReview();
                review.author = r.optString("author_name");
                review.rating = (float) r.optDouble("rating", 0);
                review.text = r.optString("text");
                // -1 marks a review without a time.
                review.time = r.optLong("time", -1);
                details.reviews.add(review);
            }
            response.details = details;
        }
        return response;
    }

    public void cancel() {
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private JSONObject get(PlacesUrl url) throws IOException, JSONException {
        // Adds the key to the caller's URL object itself, before it is turned into text.
        url.params.put("key", apiKey);
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection = c;
        // getInputStream throws IOException for an HTTP error status, so error bodies are never
        // parsed.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // The field is cleared before disconnecting, so a later cancel has nothing to act on.
            connection = null;
            c.disconnect();
        }
    }
}
