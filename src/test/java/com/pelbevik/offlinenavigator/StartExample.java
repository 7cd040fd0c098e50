/*
 * Runs the app's start sequence and prints what the main menu shows; nothing is asserted, so the
 * printed text is the result. WebStandIn is started and location permissions are granted first.
 * SplashActivity is created, the main looper is advanced so the splash's hand-over intent gets
 * started, and the menu is built from that intent. A GPS fix is then fed to the location manager,
 * the test waits for the address lookup to finish, and it prints the visible text of the location
 * card and six menu rows.
 */
package com.pelbevik.offlinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import webstub.StandInGeocoder;
import webstub.WebStandIn;

/**
 * The start, as the README runs it: the host's part (the web stand-in and the geocoder running,
 * location permissions granted, a GPS fix given), then the launcher, its hand-over to the main menu,
 * and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class StartExample {

    @Test
    public void start() {
        WebStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing looper time, not just idling, lets work the splash posted with a delay of up
        // to 400 ms run, and that work starts the intent taken next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainMenuActivityPortrait menu = Robolectric.buildActivity(MainMenuActivityPortrait.class, next).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.3975);
        fix.setLongitude(5.3235);
        fix.setAccuracy(5);
        // Current wall-clock and elapsed times keep the fix fresh; LocationServiceTest shows a fix
        // 30 s off the clock being dropped.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The address is looked up in the background; wait for the card to leave its loading state.
        View progress = menu.findViewById(R.id.progress_location);
        // Waits at most 100 rounds, about 5 s of real time, and i == 0 forces one round even if
        // the spinner is not yet visible. Each round sleeps so the background lookup can run, then
        // advances the looper so its posted result reaches the view.
        for (int i = 0; i < 100 && (i == 0 || progress.getVisibility() == View.VISIBLE); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("Screen: " + menu.getTitle());
        print(menu.findViewById(R.id.location_title_layout), "Location card: ");
        for (int id : new int[] {R.id.tableRowSearch, R.id.tableRowFindOnMap, R.id.tableRowCompass,
                R.id.tableRowMyLocation, R.id.tableRowMyLocations, R.id.tableRowButtonSettings}) {
            print(menu.findViewById(id), "Row: ");
        }
    }

    private static void print(View view, String prefix) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        // The regex drops only the final separator, so three texts print as a | b | c.
        System.out.println(prefix + text.toString().replaceAll(" \\| $", ""));
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view ends the walk for its whole subtree, so gone or invisible parts of the
        // card are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are collected too; empty texts add no
        // separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
