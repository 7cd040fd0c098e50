/*
 * Receives fused location fixes and forwards each fix that passes a filter to the registered
 * clients as messages. startLocationUpdates picks a provider with the shared fine-accuracy
 * criteria. Only when that provider and the network provider are both enabled does it register
 * locationListener with the fused client created in onCreate. Each fix is compared with
 * lastLocation by age, accuracy and provider, then skipped if its timestamp is more than 20
 * seconds from the current clock. Otherwise it is sent to the inherited clients list and becomes
 * the new lastLocation. stopLocationUpdates unregisters that same listener instance.
 */
package com.pelbevik.offlinenavigator.locationservice;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.service.TrackingService;
import app.distance.MapUtils;

public class LocationService extends TrackingService {

  public enum ServiceState { Active, Inactive, Started, Stopped }

  public OfflineNavigatorApplication application;
  public LocationManager locationManager;
  /**
   * Shared by every instance and configured once in the static block; getBestProvider matches
   * providers against it.
   */
  public final static Criteria criteria = new Criteria();
  public FusedLocationProviderClient locationClient;

  static {
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setSpeedRequired(true);
    criteria.setAltitudeRequired(true);
    criteria.setBearingRequired(true);
  }
  @Override
  public void onCreate() {
    // Start and stop both check this client for null, so before onCreate they make no request.
    locationClient = LocationServices.getFusedLocationProviderClient(this);
    super.onCreate();
  }

  /**
   * This single instance is both registered and removed, so it must not be replaced between start
   * and stop.
   */
  public final LocationCallback locationListener = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      if (locationResult == null) {
        return;
      }
      for (Location location : locationResult.getLocations()) {
        if (location == null) {
          continue;
        }
        // With no previous fix, the first location skips the comparison and only faces the clock
        // check below.
        if (lastLocation != null) {
          // Both times come from elapsed realtime, converted from nanoseconds to milliseconds; the
          // two-minute bounds are 120000 ms.
          final long timeDelta = (location.getElapsedRealtimeNanos() / 1000000) -
                  (lastLocation.getElapsedRealtimeNanos() / 1000000);
          final boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
          final boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
          final boolean isNewer = timeDelta > 0;

          // Within two minutes either way, a fix is kept if it is more accurate, or newer and not
          // less accurate, or newer, from the same provider and at most 200 m worse. For example,
          // 30 s newer at 50 m against 20 m gives a delta of 30, so it is kept only when both
          // fixes share a provider.
          if (!isSignificantlyNewer && !isSignificantlyOlder) {
            // The cast truncates toward zero, so 20.7 against 20.2 gives 0 and counts as neither
            // more nor less accurate.
            final int accuracyDelta = (int) (location.getAccuracy() -
                    lastLocation.getAccuracy());
            final boolean isLessAccurate = accuracyDelta > 0;
            final boolean isMoreAccurate = accuracyDelta < 0;
            final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            final boolean isFromSameProvider = MapUtils.stringsEqual(
                    location.getProvider(), lastLocation.getProvider());

            if (!((isMoreAccurate ||
                    isNewer && !isLessAccurate ||
                    isNewer && !isSignificantlyLessAccurate && isFromSameProvider))) {
              continue;
            }
          } else if (isSignificantlyOlder) {
            continue;
          }

        }

        // Compares wall-clock times in either direction; a skipped fix does not update
        // lastLocation.
        final long timeDiff = Math.abs(System.currentTimeMillis() - location.getTime());

        if (timeDiff > 1000 * 20) {
          continue;
        }

        // One template message with what 0 and the Location as obj; each client is sent a copy of
        // it.
        Message msg = Message.obtain(null, 0, location);
        for (int i = clients.size() - 1; i >= 0; --i) {
          try {
            // each client gets its own copy: a message can be queued only once
            clients.get(i).send(Message.obtain(msg));
          } catch (RemoteException e) {
            // The client is dead.  Remove it from the list;
            // we are going through the list from back to front
            // so this is safe to do inside the loop.
            clients.remove(i);
          }
        }
        // lastLocation advances only for fixes that reached the send step.
        lastLocation = location;
      }
    }
  };
  public Location lastLocation = null;

  public final void startLocationUpdates() {

    // Passing true returns only enabled providers; a null result means nothing matched and no
    // request is made.
    String provider = this.locationManager.getBestProvider(criteria, true);
    if(provider != null) {
      boolean providerIsEnabled = this.locationManager.isProviderEnabled(provider);
      boolean networkIsEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

      if (providerIsEnabled && networkIsEnabled) {

        // 500 ms interval, no fastest interval limit, 5 m displacement, high accuracy
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(500L);
        mLocationRequest.setFastestInterval(0L);
        mLocationRequest.setSmallestDisplacement(5.0F);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if(locationClient != null) {
          // Callbacks are delivered on the looper of the thread that calls this method.
          locationClient.requestLocationUpdates(mLocationRequest, locationListener, Looper.myLooper());
        }
      }
    }
    ServiceState state = ServiceState.Active;
  }

  /**
   * The same locationListener instance used in startLocationUpdates is removed here.
   */
  public final void stopLocationUpdates() {
    if(locationClient != null) {
      locationClient.removeLocationUpdates(locationListener);
    }
    ServiceState state = ServiceState.Inactive;
  }
}
