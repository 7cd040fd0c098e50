// Stand-in for Google Play services' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(target, zoom, now.tilt, now.bearing);
        });
    }

    /** Centres the bounds and takes the largest zoom that shows them inside the padded view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            double west = GoogleMap.x(bounds.southwest), east = GoogleMap.x(bounds.northeast);
            double north = GoogleMap.y(bounds.northeast), south = GoogleMap.y(bounds.southwest);
            // A map that is not laid out yet counts as at least one pixel wide and high, so no
            // error is raised; Google Maps throws IllegalStateException in that case.
            double width = Math.max(1, map.view.getWidth() - 2 * padding);
            double height = Math.max(1, map.view.getHeight() - 2 * padding);
            double scale = Math.min(width / (east - west), height / (south - north));
            float zoom = (float) (Math.log(scale / map.worldSize(0)) / Math.log(2));
            return new CameraPosition(GoogleMap.at((west + east) / 2, (north + south) / 2), zoom, 0, 0);
        });
    }
}
