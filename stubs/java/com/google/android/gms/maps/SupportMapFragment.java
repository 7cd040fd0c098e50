// Stand-in for Google Play services' SupportMapFragment: a fragment whose view is the stand-in map's
// plain view. Callbacks given to getMapAsync are posted to the main thread once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : waiting)
            post(callback);
        waiting.clear();
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            waiting.add(callback);
        else
            post(callback);
    }

    private void post(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }
}
