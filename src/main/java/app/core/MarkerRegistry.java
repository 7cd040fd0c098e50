package app.core;

import d.d.b.a.j.h.d_2;

import app.marker.LocationItem;

/**
 * Single process-wide instance. markers keeps each LocationItem bound to exactly one key and the
 * reverse.
 */
public enum MarkerRegistry {
    INSTANCE;

    public BidirectionalMap<d_2, LocationItem> markers;

    MarkerRegistry() {
        this.markers = new BidirectionalMap<>();
    }
}
