/*
 * Looks up a street address for a location on a background thread. It returns the same Location
 * object, with the first address line attached in its extras under the key "address". If the
 * lookup throws, finds nothing or is cancelled, the result is null. A cancelled task never calls
 * the listener.
 */
package app.distance;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

public class ReverseGeocodeTask extends AsyncTask<Location, Integer, Location> {

    public Context context;
    public LocationCallback listener;

    public ReverseGeocodeTask(Context mContext, LocationCallback listener) {
        super();
        context = mContext;
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Location doInBackground(Location... i) {
        if (i == null)
            return null;

        // Only the first location in the arguments is used.
        Location returnedLocation = null;
        double latitude = i[0].getLatitude();
        double longitude = i[0].getLongitude();

        StringBuilder builder = new StringBuilder();
        List<Address> addresses;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // At most one address is requested, and only its first line is kept.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
                builder.append(addresses.get(0).getAddressLine(0));
        } catch (ClientProtocolException e) {
            return returnedLocation;
        } catch (IOException e) {
            return returnedLocation;
        }

        if (isCancelled())
            return null;

        // An empty builder means no address line was found, so null is returned.
        if (builder.length() > 0) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, builder.toString());

            Bundle b = new Bundle();
            b.putParcelable("address", a);
            // This changes the caller's Location in place, and setExtras replaces any extras it
            // already carried.
            i[0].setExtras(b);
            returnedLocation = i[0];
        }

        return returnedLocation;
    }

    @Override
    public void onPostExecute(Location location) {
        if (isCancelled())
            return;

        // Receives null when no address was attached.
        listener.onLocationResolved(location);
    }

    public interface LocationCallback {
        public void onLocationResolved(Location l);
    }
}
