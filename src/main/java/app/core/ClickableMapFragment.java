/*
 * Map fragment whose root view is marked clickable, with a global-layout listener attached once
 * its view tree observer is usable.
 */
package app.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.SupportMapFragment;

public class ClickableMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setClickable(true);

        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // so this check guards the registration.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                }
            });
        }

        return view;
    }
}
