// Stand-in for Google Play services' Polyline: a line of points on the stand-in map, which draws
// no lines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }

    /** A copy of the points, as the real class returns. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /** Nothing is drawn, so there is nothing to take off the map. */
    public void remove() {
    }
}
