package app.core;

import app.marker.LocationItem;
import com.google.android.gms.maps.model.Marker;

/**
 * Enum singleton: one shared map from Marker to LocationItem for the whole process.
 */
public enum SharedRegistry {
    INSTANCE;

    public BidirectionalMap<Marker, LocationItem> markers = new BidirectionalMap<>();

    SharedRegistry(){}

}
