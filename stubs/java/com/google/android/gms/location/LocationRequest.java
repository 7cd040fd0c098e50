// Stand-in for Google Play services' LocationRequest: how often and how far apart fixes come.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** The shortest time between fixes; a sixth of the interval until it is set itself. */
    long fastestInterval = 3600000 / 6;
    private boolean fastestIntervalSet;
    float smallestDisplacement;
    int priority = 102;

    public LocationRequest setInterval(long millis) {
        if (!fastestIntervalSet)
            fastestInterval = millis / 6;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        fastestIntervalSet = true;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
