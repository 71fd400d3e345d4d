// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
