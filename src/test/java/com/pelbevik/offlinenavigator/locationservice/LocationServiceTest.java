/*
 * Checks how fixes from the location manager reach listeners of HostApplication. One test covers
 * which fixes are filtered out; the other checks that a bound client also gets each fix and what
 * is unbound when the app ends. fix builds a GPS fix at longitude 2.0 whose wall-clock time is
 * ageMillis in the past and whose elapsed time is given directly, so freshness and order can be
 * set separately.
 */
package com.pelbevik.offlinenavigator.locationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import app.service.ServiceClient;
import host.HostApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static Location fix(double latitude, float accuracy, long ageMillis, long elapsedMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        // Elapsed realtime is kept in nanoseconds, hence the factor of a million.
        location.setElapsedRealtimeNanos(elapsedMillis * 1000000L);
        return location;
    }

    @Test
    public void staleOlderAndMuchLessAccurateFixesNeverReachTheApp() {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        final List<Location> received = new ArrayList<>();
        // Each fix delivered to the app is added to received; idling lets the app finish setting
        // up before any fix is simulated.
        app.listeners.add(received::add);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The base is ten minutes past the current elapsed time, so now - 180000 stays positive.
        long now = SystemClock.elapsedRealtime() + 600000;
        locations.simulateLocation(fix(48.00, 10, 0, now));          // first fix: kept
        locations.simulateLocation(fix(48.01, 10, 30000, now + 1000)); // 30 s off the clock: dropped
        locations.simulateLocation(fix(48.02, 5, 0, now - 180000));   // three minutes older: dropped
        locations.simulateLocation(fix(48.03, 500, 0, now + 2000));   // newer but 490 m worse: dropped
        locations.simulateLocation(fix(48.04, 20, 0, now + 3000));    // newer, 10 m worse, same provider: kept
        locations.simulateLocation(fix(48.05, 900, 0, now + 200000)); // over two minutes newer: kept
        shadowOf(Looper.getMainLooper()).idle();

        // Only the first, fifth and sixth fixes pass, in arrival order, and the last one kept
        // becomes lastLocation.
        assertEquals(3, received.size());
        assertEquals(48.00, received.get(0).getLatitude(), 1e-9);
        assertEquals(48.04, received.get(1).getLatitude(), 1e-9);
        assertEquals(48.05, received.get(2).getLatitude(), 1e-9);
        assertEquals(48.05, app.lastLocation.getLatitude(), 1e-9);
    }

    @Test
    public void everyBoundClientGetsTheFixAndTheAppUnbindsWhenItEnds() {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();
        final List<Object> received = new ArrayList<>();
        app.listeners.add(received::add);
        // Binds a client whose handler records each message object, so one fix reaches received
        // twice: once through the app listener and once through the client.
        new ServiceClient(app, LocationService.class, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.obj);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(48.00, 10, 0, SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());

        app.onTerminate();
        shadowOf(Looper.getMainLooper()).idle();
        // After onTerminate, one client is still registered with the service, and the app's own
        // connection is among those unbound.
        assertEquals(1, app.locationService.clients.size());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(app.serviceMessenger.connection));
    }
}
