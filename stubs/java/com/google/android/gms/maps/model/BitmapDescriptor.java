// Stand-in for Google Play services' BitmapDescriptor: names a marker icon (a drawable resource).
// The stand-in map draws no icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
