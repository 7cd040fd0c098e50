/*
 * Turns a free-text place query into a coordinate on a background thread and passes it to a
 * callback on the UI thread. The platform Geocoder is tried first, up to five times. If it yields
 * no address, the query is sent to the web geocoding service and the first result's location is
 * read from the JSON reply. Cancellation is checked between stages, and a cancelled task never
 * calls the callback. When both lookups fail, the callback receives null.
 */
package app.distance;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<String, Integer, LatLng> {

    public Context context;
    public LatLngCallback listener;

    public GeocodeTask(Context mContext, LatLngCallback listener) {
        super();
        context = mContext;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public LatLng doInBackground(String... strings) {
        // Only the first argument is used: the raw text goes to the Geocoder, and the URI-encoded
        // form goes into the web query string.
        String text = strings[0];
        String encodedText = Uri.encode(text);

        LatLng returnedLocation = null;

        if (isCancelled())
            return returnedLocation;

        List<Address> foundAddresses = null;
        Address foundAddress = null;

        // There are up to five attempts. An IOException or a null or empty result list moves on to
        // the next attempt. Any other exception, or a cancellation, stops the loop with no
        // address.
        for (int i=0; i<5; i++) {
            try {
                Geocoder fwdGeocoder = new Geocoder(context);
                // At most one match is requested.
                foundAddresses = fwdGeocoder.getFromLocationName(text, 1);
                if (isCancelled())
                {
                    foundAddresses = null;
                    break;
                }
            }
            catch (IOException e) { }
            catch (Exception e) {
                foundAddresses = null;
                break;
            }

            if (foundAddresses == null || foundAddresses.size() == 0)
                continue;
            else {
                foundAddress = foundAddresses.get(0);
                break;
            }
        }

        if (foundAddress != null) {
            returnedLocation = new LatLng(foundAddress.getLatitude(), foundAddress.getLongitude());
            return returnedLocation;
        }
        else if (isCancelled())
            return returnedLocation;

        // fall back to the web geocoding service
        HttpUriRequest request = new HttpGet("https://maps.google.com/maps/api/geocode/json?address=" + encodedText + "&sensor=true");
        HttpClient httpClient = new DefaultHttpClient();
        StringBuilder builder = new StringBuilder();
        // Network and protocol errors are swallowed, leaving the body empty or cut off; the JSON
        // parsing below then fails and the result stays null.
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        // Closes the connection and with it the response stream, after success or error alike.
        httpClient.getConnectionManager().shutdown();

        if (isCancelled())
            return returnedLocation;

        // Any JSONException leaves returnedLocation null: an unparsable body, a missing field or
        // an empty results array. A status other than OK also yields null.
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(builder.toString());
            JSONArray array = null;
            if(object.getString("status").equals("OK"))
            {
                array = object.getJSONArray("results");
                // The coordinates come from results[0].geometry.location.
                String latStr = array.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lat");
                String lngStr = array.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getString("lng");

                returnedLocation = new LatLng(Double.valueOf(latStr), Double.valueOf(lngStr));
            }

        } catch (JSONException e) {
        }

        return returnedLocation;
    }

    @Override
    public void onPostExecute(LatLng location) {
        // A cancelled task never reaches the callback, and a null listener is tolerated.
        if (isCancelled())
            return;

        if (listener != null)
            listener.onLatLngResolved(location);
    }

    /**
     * Receives the resolved coordinate on the UI thread, or null when nothing was found.
     */
    public interface LatLngCallback {
        public void onLatLngResolved(LatLng l);
    }
}
