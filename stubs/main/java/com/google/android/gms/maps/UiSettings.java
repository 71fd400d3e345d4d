// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: the map's own controls. This map shows neither a my-location button nor a toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
