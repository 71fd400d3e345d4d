// Stand-in for Play services location, whose client only forwards to the Play services app, which
// no machine here has: what a location update request asks for.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** The GPS provider reports at the interval asked for; it has no separate upper rate. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Updates always come from the GPS provider, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
