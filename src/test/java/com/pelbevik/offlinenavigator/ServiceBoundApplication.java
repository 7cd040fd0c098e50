package com.pelbevik.offlinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelbevik.offlinenavigator.locationservice.LocationService;

import org.robolectric.Robolectric;

/** The host's part for the saved-places tests: the app's bind of LocationService gets the service's own binder. */
public class ServiceBoundApplication extends OfflineNavigatorApplication {
    @Override
    public void onCreate() {
        Intent intent = new Intent(this, LocationService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, LocationService.class), Robolectric.setupService(LocationService.class).onBind(intent));
        super.onCreate();
    }
}
