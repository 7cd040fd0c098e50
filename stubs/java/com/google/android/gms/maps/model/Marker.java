// Stand-in for Google Play services' Marker: a marker on the stand-in GoogleMap, equal to another
// by its id.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The icon is only stored, and nothing redraws the marker, unlike Google Maps.
     */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void remove() {
        map.removeMarker(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Marker && ((Marker) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
