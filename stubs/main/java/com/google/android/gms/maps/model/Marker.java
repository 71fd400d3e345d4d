// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: a marker, shown as an image view on the map whose tag is the marker.
package com.google.android.gms.maps.model;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {
    private final ImageView view;
    private LatLng position;

    /**
     * Made by GoogleMap.addMarker. The view's pivot is the anchor, the image point that stands on
     * the position.
     */
    public Marker(ImageView view, MarkerOptions options) {
        this.view = view;
        this.position = options.position;
        view.setTag(this);
        if (options.icon != null) {
            view.setImageResource(options.icon.resourceId);
        }
        Drawable image = view.getDrawable();
        if (image != null) {
            view.setPivotX(options.anchorU * image.getIntrinsicWidth());
            view.setPivotY(options.anchorV * image.getIntrinsicHeight());
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
