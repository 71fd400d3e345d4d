// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: a marker's image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
