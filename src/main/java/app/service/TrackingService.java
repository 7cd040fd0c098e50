/*
 * Base service that runs location tracking behind a Messenger binder. IncomingHandler keeps the
 * list of client reply Messengers and turns codes 1, 2 and 3 into starting, stopping and shutting
 * down location updates. The class casts itself to LocationService throughout, so it works only
 * when the running instance is a LocationService. onCreate fills in the application and location
 * manager and starts updates, and onDestroy cancels notification 1 and stops them.
 */
package app.service;

import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.locationservice.LocationService;

import java.util.ArrayList;

abstract public class TrackingService extends Service {

    /**
     * Holds the reply Messengers of registered clients; codes 9991 and 9992 from ServiceClient add
     * and remove them.
     */
    public ArrayList<Messenger> clients = new ArrayList<Messenger>();


    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LocationService service;
            switch (msg.what) {
                case 9991: // register client
                    // Registering the same Messenger twice adds it twice, and one 9992 then
                    // removes only one of the entries.
                    clients.add(msg.replyTo);
                    break;
                case 9992: // unregister client
                    clients.remove(msg.replyTo);
                    break;
                case 1: // start location updates
                    service = (LocationService) TrackingService.this;
                    service.startLocationUpdates();
                    break;
                case 2: // stop location updates
                    service = (LocationService) TrackingService.this;
                    service.stopLocationUpdates();
                    break;
                // Cancels the notification first, then stops the updates and the service.
                case 3: // stop the service
                    service = (LocationService) TrackingService.this;
                    service.application.notificationManager.cancel(1);
                    service.stopLocationUpdates();
                    service.stopSelf();
                    LocationService.ServiceState state = LocationService.ServiceState.Stopped;
                    break;

                default:
                    service = (LocationService) TrackingService.this;
            }
        }
    }

    /**
     * The handler is created when the service object is built, so it runs on the looper of that
     * thread.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        LocationService service = (LocationService) this;
        // application and locationManager must be set before startLocationUpdates, which is why
        // that call comes last.
        service.application = (OfflineNavigatorApplication) service.getApplication();
        service.locationManager = (LocationManager) service.getSystemService(LOCATION_SERVICE);
        LocationService.ServiceState state = LocationService.ServiceState.Started;
        service.startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocationService service = (LocationService) this;
        // remove the ongoing notification (id 1)
        service.application.notificationManager.cancel(1);
        service.stopLocationUpdates();
        service.stopSelf();
        LocationService.ServiceState state = LocationService.ServiceState.Stopped;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
}
