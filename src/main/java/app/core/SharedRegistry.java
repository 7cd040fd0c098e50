package app.core;

import app.marker.LocationItem;
import d.d.b.a.j.h.d_2;

/**
 * Enum singleton: one shared map from d_2 to LocationItem for the whole process.
 */
public enum SharedRegistry {
    INSTANCE;

    public BidirectionalMap<d_2, LocationItem> purchaseTasks = new BidirectionalMap<>();

    SharedRegistry(){}

}
