/*
 * Enum singleton holding one shared bidirectional map between map markers and their location
 * items.
 */
package app.core;

import com.google.android.gms.maps.model.Marker;

import app.marker.LocationItem;

public enum MarkerRegistry {
    INSTANCE;

    public BidirectionalMap<Marker, LocationItem> markers;

    MarkerRegistry() {
        this.markers = new BidirectionalMap<>();
    }
}
