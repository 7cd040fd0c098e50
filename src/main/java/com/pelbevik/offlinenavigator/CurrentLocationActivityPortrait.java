/*
 * Returns the first location fix whose reported accuracy meets the chosen threshold, then closes.
 * Updates arrive only while the screen is resumed: onResume registers it as a listener and turns
 * the location service on, and onPause undoes both.
 */
package com.pelbevik.offlinenavigator;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import app.base.LocationCallback;
import app.base.PortraitAppCompatActivity;

/**
 * "My location": waits for a fix as accurate as the MY LOCATION accuracy setting asks and returns
 * it as "location". Back cancels.
 */
public class CurrentLocationActivityPortrait extends PortraitAppCompatActivity implements LocationCallback {

    public int requiredAccuracy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_location_layout);

        // The accuracy setting is an index into the resource array of thresholds, and the chosen
        // value is compared with Location accuracy, which is in metres.
        requiredAccuracy = getResources().getIntArray(R.array.current_location_accuracy_values)[app.settingsHelper.accuracyLevel];
        ((TextView) findViewById(R.id.tv_current_location_waiting)).setText(
                getString(R.string.str_current_location_waiting, requiredAccuracy));
    }

    @Override
    public void onResume() {
        super.onResume();
        app.listeners.add(this);
        app.setServiceEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.listeners.remove(this);
        app.setServiceEnabled(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes without an accuracy are ignored; one exactly at the threshold is accepted.
        if (location != null && location.hasAccuracy() && location.getAccuracy() <= requiredAccuracy) {
            Intent result = new Intent();
            result.putExtra("location", location);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
