// Stand-in for the Play services maps client, which only forwards to the Play services app, which
// no machine here has: the map, a view that places each marker's image and each circle by Web Mercator
// projection around the camera's target, clamps the zoom to its bounds and hands a tapped marker to
// the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private static final double METERS_PER_DEGREE = 111320;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout layout;
    private final UiSettings uiSettings = new UiSettings();
    private float minZoom = 2;
    private float maxZoom = 21;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(minZoom).build();
    private OnMarkerClickListener markerClickListener;
    private final View.OnClickListener markerTap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Marker marker = (Marker) view.getTag();
            // Unless the listener consumes the tap, the camera centres on the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
            }
        }
    };

    GoogleMap(Context context) {
        layout = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                for (int i = 0; i < getChildCount(); i++) {
                    place(getChildAt(i), right - left, bottom - top);
                }
            }
        };
    }

    View getView() {
        return layout;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(layout.getContext());
        Marker marker = new Marker(view, options);
        view.setOnClickListener(markerTap);
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        View view = new View(layout.getContext());
        Circle circle = new Circle(view, options);
        layout.addView(view);
        return circle;
    }

    /** The camera moves at once, without animation. */
    public void animateCamera(CameraUpdate update) {
        moveCameraTo(update.position.target, update.position.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMinZoomPreference(float zoom) {
        this.minZoom = zoom;
        moveCameraTo(camera.target, camera.zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        this.maxZoom = zoom;
        moveCameraTo(camera.target, camera.zoom);
    }

    /** This map draws no base map, so a style has nothing to change. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    private void moveCameraTo(LatLng target, float zoom) {
        camera = new CameraPosition.Builder().target(target).zoom(Math.max(minZoom, Math.min(maxZoom, zoom))).build();
        layout.requestLayout();
    }

    private double pixelsPerDegree() {
        // A 256 dp world at zoom 0, twice as wide at each zoom level.
        return 256 * Math.pow(2, camera.zoom) / 360 * layout.getResources().getDisplayMetrics().density;
    }

    private static double mercatorY(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    private void place(View child, int width, int height) {
        LatLng position;
        int w;
        int h;
        float pivotX;
        float pivotY;
        if (child.getTag() instanceof Marker) {
            position = ((Marker) child.getTag()).getPosition();
            w = child.getMeasuredWidth();
            h = child.getMeasuredHeight();
            pivotX = child.getPivotX();
            pivotY = child.getPivotY();
        } else {
            Circle circle = (Circle) child.getTag();
            position = circle.getCenter();
            w = h = (int) (2 * circle.getRadius() * pixelsPerDegree() / (METERS_PER_DEGREE * Math.cos(Math.toRadians(position.latitude))));
            pivotX = pivotY = w / 2f;
        }
        double x = width / 2.0 + (position.longitude - camera.target.longitude) * pixelsPerDegree();
        double y = height / 2.0 + (mercatorY(camera.target.latitude) - mercatorY(position.latitude)) * pixelsPerDegree();
        int left = (int) Math.round(x - pivotX);
        int top = (int) Math.round(y - pivotY);
        child.layout(left, top, left + w, top + h);
    }
}
