// Stand-in for Google Play services' FusedLocationProviderClient: hands a request on to
// android.location.LocationManager, listening to every provider but the passive one (only to the
// network one unless high accuracy is asked), and passes each fix to the callback as a
// LocationResult on the given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        for (String provider : manager.getAllProviders())
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                    && (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY || LocationManager.NETWORK_PROVIDER.equals(provider)))
                manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, listener, looper);
        listeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            manager.removeUpdates(listener);
    }
}
