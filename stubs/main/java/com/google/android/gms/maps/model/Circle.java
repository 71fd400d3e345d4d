// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: a circle on the ground, shown as an oval view on the map whose tag is the circle.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class Circle {
    private final View view;
    private LatLng center;
    private double radius;

    /** Made by GoogleMap.addCircle. */
    public Circle(View view, CircleOptions options) {
        this.view = view;
        this.center = options.center;
        this.radius = options.radius;
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(options.fillColor);
        shape.setStroke(Math.round(options.strokeWidth), Color.BLACK);
        view.setBackground(shape);
        view.setClickable(options.clickable);
        view.setTag(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        view.requestLayout();
    }

    public void setRadius(double meters) {
        this.radius = meters;
        view.requestLayout();
    }
}
