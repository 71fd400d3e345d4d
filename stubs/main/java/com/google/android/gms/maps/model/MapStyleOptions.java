// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: a map style from a raw JSON resource. This map draws no base map, so no style changes it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.util.TypedValue;

public final class MapStyleOptions {
    private MapStyleOptions() {
    }

    /** A missing resource throws Resources.NotFoundException, as with the library. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        context.getResources().getValue(resourceId, new TypedValue(), true);
        return new MapStyleOptions();
    }
}
