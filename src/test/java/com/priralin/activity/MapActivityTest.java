/*
 * Tests the map screen with a simulated GPS provider whose last fix is a fixed point, reading
 * markers and circles back as child views of the map fragment's view tagged with their Marker or
 * Circle. assertMapAround checks one user marker and one 50 m circle at the user's position,
 * exactly 205 experience markers, and an enabled icon only on markers closer than 50 m. Tests tap
 * a near and a far marker, recentre, move the user, check that the camera follows only moves over
 * five metres and that pausing removes location listeners, and that without permission nothing is
 * placed until it is granted.
 */
package com.priralin.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.priralin.R;
import com.priralin.domain.MapExperience;
import com.priralin.domain.managers.ExperienceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the map around the user, its markers by distance, tapping them and recentring. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * A fixed user position used for the last known and simulated fixes; later moves are offsets
     * in degrees from it.
     */
    private static final double LAT = 40.4168;
    private static final double LNG = -3.7038;

    private LocationManager locationManager;
    private ActivityController<MapActivity> controller;
    private GoogleMap map;

    /**
     * Permission and the last known fix are set before setup, so the screen has a position as soon
     * as it starts.
     */
    private void open(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LNG, 0));
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // The callback keeps the map object so tests can move its camera and read the camera's
        // position back.
        fragment().getMapAsync(m -> map = m);
    }

    private SupportMapFragment fragment() {
        return (SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private static Location fix(double lat, double lng, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The second argument becomes elapsed realtime in nanoseconds, so later fixes are newer:
        // second 10 gives 10,000,000,000 ns.
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return location;
    }

    private void move(double lat, double lng, int second) {
        shadowOf(locationManager).simulateLocation(fix(lat, lng, second));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The resource id Robolectric recorded for the drawable; enabledIcon treats any entry name
     * containing "disable" as the far state.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static boolean enabledIcon(View view) {
        return !RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon(view)).contains("disable");
    }

    /**
     * Experience markers are views tagged with a Marker whose icon is not the user-location
     * drawable; circles drop out because their tag is a Circle.
     */
    private List<View> experienceMarkers() {
        List<View> views = new ArrayList<>();
        ViewGroup mapView = (ViewGroup) fragment().getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View view = mapView.getChildAt(i);
            if (view.getTag() instanceof Marker && icon(view) != R.drawable.map_user_location) {
                views.add(view);
            }
        }
        return views;
    }

    private static float distance(View marker, double lat, double lng) {
        LatLng position = ((Marker) marker.getTag()).getPosition();
        float[] meters = new float[1];
        Location.distanceBetween(lat, lng, position.latitude, position.longitude, meters);
        return meters[0];
    }

    /** Checks the user marker and the circle at lat/lng and every icon by distance; answers how many markers are near. */
    private int assertMapAround(double lat, double lng) {
        ViewGroup mapView = (ViewGroup) fragment().getView();
        int users = 0;
        int circles = 0;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View view = mapView.getChildAt(i);
            LatLng at;
            if (view.getTag() instanceof Circle) {
                circles++;
                at = ((Circle) view.getTag()).getCenter();
                // The circle must have a 50 m radius and be clickable, and its centre is checked
                // against the user's position below.
                assertEquals(50, ((Circle) view.getTag()).getRadius(), 0);
                assertTrue(view.isClickable());
            } else if (icon(view) == R.drawable.map_user_location) {
                users++;
                at = ((Marker) view.getTag()).getPosition();
            } else {
                continue;
            }
            // A tolerance of 1e-9 degrees, far below a millimetre, so the position must match the
            // fix exactly.
            assertEquals(lat, at.latitude, 1e-9);
            assertEquals(lng, at.longitude, 1e-9);
        }
        assertEquals(1, users);
        assertEquals(1, circles);
        int near = 0;
        List<View> markers = experienceMarkers();
        // Every experience marker is placed at once; a different count fails here before any
        // distance check.
        assertEquals(205, markers.size());
        for (View marker : markers) {
            // The app's own distance differs from the platform's by under a metre at 50 m.
            float meters = distance(marker, lat, lng);
            // Markers in the 49–51 m band are left unchecked; outside it, for example, a marker at
            // 30 m must be enabled and one at 80 m disabled.
            if (meters < 49 || meters > 51) {
                assertEquals("marker at " + meters + " m", meters < 50, enabledIcon(marker));
            }
            // Near counts markers up to 51 m, so those in the unchecked band count as near.
            near += meters < 51 ? 1 : 0;
        }
        return near;
    }

    @Test
    public void nearMarkersOpenScanAndIconsFollowTheUser() {
        open(true);
        // The starting position must have at least five markers within 51 m.
        assertTrue(assertMapAround(LAT, LNG) >= 5);

        // Movistar and Niño Gordo each have one experience, so their near marker names it.
        MapExperience movistar = ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.MOVISTAR);
        MapExperience ninogordo = ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.NINOGORDO);
        View near = null;
        View far = null;
        String expectedId = null;
        for (View marker : experienceMarkers()) {
            for (MapExperience experience : Arrays.asList(movistar, ninogordo)) {
                // A marker showing either family's enabled drawable is the near one; when several
                // match, the last in view order wins, and any disabled marker serves as far.
                if (icon(marker) == experience.getDrawableId(true)) {
                    near = marker;
                    expectedId = experience.id;
                }
            }
            if (!enabledIcon(marker)) {
                far = marker;
            }
        }
        assertNotNull(near);
        // Tapping a near marker starts scan with that experience's id and the back flag set.
        near.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(expectedId, intent.getStringExtra("com.priralin.initial.experience.id"));
        assertTrue(intent.getBooleanExtra("com.priralin.initial.back", false));

        // Tapping a far marker starts nothing.
        far.performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The camera is moved 0.01° north at zoom 16; the centre button must bring it back to the
        // user at zoom 18.5.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG), 16));
        controller.get().findViewById(R.id.mapCenterImageView).performClick();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(18.5f, map.getCameraPosition().zoom, 0);

        // About 220 m north: every near marker crosses the 50 m line.
        move(LAT + 0.002, LNG, 10);
        // After the move, icons are re-evaluated, so near and far are checked again around the new
        // position.
        assertMapAround(LAT + 0.002, LNG);
    }

    @Test
    public void cameraFollowsOnlyMovesOverFiveMetres() {
        open(true);
        move(LAT, LNG, 10);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT + 0.01, LNG), 17));

        // 0.00003° of latitude is about 3.3 m, under five metres, so the camera stays where the
        // test put it.
        move(LAT + 0.00003, LNG, 20);
        assertEquals(LAT + 0.01, map.getCameraPosition().target.latitude, 1e-9);

        // 0.001° of latitude is about 111 m, so the camera follows to the new latitude while
        // keeping zoom 17.
        move(LAT + 0.001, LNG, 30);
        assertEquals(LAT + 0.001, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0);

        // Pausing must remove every location listener.
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationPermissionItAsksAndPlacesNothingUntilGranted() {
        open(false);
        // The first permission asked for is fine location, and until it is answered no marker and
        // no location listener exist.
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertTrue(experienceMarkers().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set before the result is delivered, so the screen's own permission check
        // agrees with it; markers and listeners then appear.
        controller.get().onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        assertMapAround(LAT, LNG);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
