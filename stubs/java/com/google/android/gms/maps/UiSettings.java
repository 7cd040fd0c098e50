// Stand-in for Google Play services' UiSettings. The stand-in map draws no controls and knows no
// gestures besides a tap, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
