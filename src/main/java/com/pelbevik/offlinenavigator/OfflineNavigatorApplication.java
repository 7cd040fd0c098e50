/*
 * Holds process-wide state: settings, the newest location fix, the location listeners and the
 * client for the location service. onCreate runs the branch for `startupAction`; NORMAL carries
 * on, while every other branch resets stored data or prepares the database and then ends the
 * process. After that it loads settings and binds `LocationService`. Each message with what 0
 * carries a `Location`, which is cached as `lastLocation`, passed to the track recorder while it
 * is recording, and sent to every listener. getBestLocation prefers that cached fix and falls back
 * to the system's last known location.
 */
package com.pelbevik.offlinenavigator;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelbevik.offlinenavigator.locationservice.LocationService;

import app.base.LocationCallback;
import app.location.TrackRecorder;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import app.service.ServiceClient;
import app.settings.NavigatorPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineNavigatorApplication extends Application {

    /**
     * Final and set to NORMAL, so in this code only the NORMAL branch of onCreate's switch runs.
     */
    public final StartupAction startupAction = StartupAction.NORMAL;
    /**
     * Static, starting at Unknown; nothing here changes it.
     */
    public static PermissionState permissionState = PermissionState.Unknown;
    public NavigatorPreferences settingsHelper = new NavigatorPreferences();
    /**
     * Assigned at the start of onCreate, so it is null before the application object has been
     * created.
     */
    public static Context appContext;
    public ServiceClient serviceMessenger;


    public enum PermissionState
    {
        Unknown,
        NotGranted,
        Granted
    }

    public enum StartupAction {
        NORMAL, DROP_DB, CLEAR_DB, UPGRADE_DB, CLEAR_PREFS
    }

    public NotificationManager notificationManager;
    /**
     * A copy-on-write list lets listeners be added or removed while notifyListeners is iterating,
     * without a `ConcurrentModificationException`.
     */
    public List<LocationCallback> listeners;

    public Location lastLocation = null;

    public Location getBestLocation()
    {
        // The service's most recent fix wins whenever one exists, however old it is.
        if (lastLocation != null) return lastLocation;

        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            // `getBestProvider` with `true` considers only enabled providers and returns null when
            // none match.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                // Either location permission is enough. Without both, the method returns null and
                // does not request permission.
                if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    // The platform may itself return null here if the provider has no stored fix.
                    return locationManager.getLastKnownLocation(provider);
                }
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        switch (startupAction)
        {
            case NORMAL:
                DatabaseHolder.getInstance().getHelper();
                break;

            case DROP_DB:
                // DROP_DB, CLEAR_DB, UPGRADE_DB and CLEAR_PREFS each end with `System.exit(0)`, so
                // none of them reaches the setup after the switch.
                DatabaseHelper.deleteDatabase(getApplicationContext());
                System.exit(0);
                break;

            case CLEAR_DB:
                SQLiteDatabase db = DatabaseHolder.getInstance().getHelper().getReadableDatabase();

                try {
                    // Each table is cleared in its own try, so a failure on one table does not
                    // skip the other two.
                    db.delete("location", null, null);
                }
                catch (SQLiteException ex) {
                    ex.printStackTrace();
                }

                try {
                    db.delete("gpslogitem", null, null);
                }
                catch (SQLiteException ex) {
                    ex.printStackTrace();
                }

                try {
                    db.delete("gpslog", null, null);
                }
                catch (SQLiteException ex) {
                    ex.printStackTrace();
                }

                System.exit(0);
                break;

            case UPGRADE_DB:
                DatabaseHolder.getInstance().getHelper();

                System.exit(0);
                break;


            case CLEAR_PREFS:
                SharedPreferences prefs = appContext.getSharedPreferences("OfflineNavigator", Context.MODE_PRIVATE);
                // `commit` writes synchronously, so the preferences are cleared before the process
                // exits.
                prefs.edit().clear().commit();
                System.exit(0);
                break;
        }

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        listeners = new CopyOnWriteArrayList<LocationCallback>();

        // Settings are loaded before the location service starts delivering updates.
        settingsHelper.load(getApplicationContext());

        startLocationService();
    }

    public static void showToast(Context context, String text, boolean centered) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);

        TextView textView = (TextView)layout.findViewById(R.id.toast_text);
        textView.setText(text);

        Toast toast = new Toast(context);
        // Without `centered` the toast keeps the platform's default position.
        if (centered) toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Returns null when there is no fix; otherwise an unsaved item with only the title and
     * coordinates set.
     */
    public LocationItem createCurrentLocationMarker(FragmentActivity activity)
    {
        Location location = getBestLocation();
        if (location == null) return null;

        LocationItem newLocation = new LocationItem();

        newLocation.setTitle(getString(R.string.current_location));
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());

        return newLocation;
    }

    public final void notifyListeners(Location location)
    {
        // Runs on the thread that calls it; from the service handler that is the handler's thread.
        for (LocationCallback listener: listeners) {
            listener.onLocationChanged(location);
        }
    }

    public void setServiceEnabled(boolean value) {
        try {
            // What 1 turns the service on and 2 turns it off. A `RemoteException` is printed and
            // not rethrown, so a failed send goes unnoticed by callers.
            serviceMessenger.send(Message.obtain(null, value ? 1 : 2, 0, 0));
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public void startLocationService() {
        // The `Handler` is created inside onCreate on the main thread, so location messages are
        // handled there.
        serviceMessenger = new ServiceClient(getApplicationContext(), LocationService.class, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // What 0 is a location update. The cache, the track recorder and the listeners
                    // are updated in that order, so a listener that calls getBestLocation already
                    // sees the new fix.
                    case 0: {
                        Location location = (Location)msg.obj;
                        lastLocation = location;

                        if (TrackRecorder.getInstance().isRecording()) {
                            TrackRecorder.getInstance().record(location);
                        }

                        notifyListeners(location);
                        break;
                    }

                    default: {
                        // Any other message code goes to the default `Handler` handling.
                        super.handleMessage(msg);
                    }
                }
            }
        });
    }

    public void stopLocationService()
    {
        stopService(new Intent(getApplicationContext(), LocationService.class));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // The database is closed first, and then the service client is unbound before the service
        // is stopped.
        DatabaseHolder.getInstance().getHelper().close();

        serviceMessenger.unbind();
        stopLocationService();
    }
}
