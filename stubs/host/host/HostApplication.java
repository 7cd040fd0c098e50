package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.location.LocationManager;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.locationservice.LocationService;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric, which answers a bind with a null binder unless it is told the
 * service's binder: before the app starts and binds LocationService, the device's GPS and network
 * location are switched on, and the service is created and its real binder registered. Named in src/test/resources/robolectric.properties.
 */
public class HostApplication extends OfflineNavigatorApplication {

    public LocationService locationService;

    @Override
    public void onCreate() {
        shadowOf((LocationManager) getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, LocationService.class), locationService.onBind(null));
        // The system creates the manifest's content providers before the application starts.
        Robolectric.setupContentProvider(PicassoProvider.class, getPackageName() + ".com.squareup.picasso");
        super.onCreate();
    }
}
