// Stand-in for Play services location, whose client only forwards to the Play services app, which
// no machine here has: receives location updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
