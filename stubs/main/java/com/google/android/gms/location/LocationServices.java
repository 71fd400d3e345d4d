// Stand-in for Play services location, whose client only forwards to the Play services app, which
// no machine here has: the entry point to the fused location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
