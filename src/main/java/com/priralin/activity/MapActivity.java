/*
 * Fused location updates drive a map once onMapReady has styled it and initLocationUpdates has the
 * permission. The first fix adds the user marker and lays out random experience markers around
 * that point. Each later fix moves the user marker and the translucent circle, follows the user
 * after moves above 5 m, and has updateMarkers swap markers whose distance rule changed. The
 * markers map links each map marker to its experience and state for the click listener. Updates
 * run from onResume to onPause once the request exists.
 */
package com.priralin.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.domain.MapExperience;
import com.priralin.domain.managers.ExperienceManager;
import com.priralin.utils.PermissionHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Map of the user's position with randomly placed experience markers. Only markers within
 * CLICKABLE_RADIUS_IN_METERS of the user are clickable and open ScanActivity.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // Near experiences markers and all around markers
    private static final int CLICKABLE_RADIUS_IN_METERS = 50;
    /**
     * This is the outer radius for the MAX_MARKERS scattered markers. By area, about 1 in 1600 of
     * them (50² / 2000²) lands inside the 50 m circle.
     */
    private static final int ALL_EXPERIENCES_RADIUS_IN_METERS = 2000;
    /**
     * The initial zoom equals the maximum, so the map opens fully zoomed in and can only zoom out,
     * as far as 15.5.
     */
    private static final float ZOOM_MIN = 15.5f;
    private static final float ZOOM_INITIAL = 18.5f;
    private static final float ZOOM_MAX = 18.5f;
    /**
     * This is the number of scattered markers, added on top of the five placed near the user.
     */
    private static final int MAX_MARKERS = 200;

    /**
     * Value stored per marker. clickable is changed in place by updateMarkers when the user moves
     * across the 50 m line.
     */
    class MarkerInfo {
        public MapExperience experience;
        public boolean clickable;

        public MarkerInfo(MapExperience experience, boolean clickable) {
            this.experience = experience;
            this.clickable = clickable;
        }
    }

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * map is null until onMapReady. Location results skip the camera and landmark updates while it
     * is null.
     */
    private GoogleMap map;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * The circle is created at (0,0) in onMapReady, and each location result moves it to the user.
     */
    private Circle clickableArea = null;
    /**
     * This stays null until the first location fix, and centerAtMyLocation does nothing while it
     * is null.
     */
    private Marker myLocationMarker = null;

    /**
     * The previous fix is kept for the 5 m follow test. With no previous fix, the distance counts
     * as 0, so the first result does not move the camera.
     */
    private Location previousLocation = null;

    /**
     * The map is keyed by Marker objects. When clickability changes, updateMarkers replaces the
     * entry, because the icon changes with it.
     */
    private Map<Marker, MarkerInfo> markers;
    private boolean updatingMarkers = false;    // Do not allow multiple operations over markers
    /**
     * When true, location results stop refreshing marker clickability.
     */
    private boolean allowClickOutsideClickableArea = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        markers = new HashMap<>();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the first location in each batch is used.
                Location location = locationResult.getLocations().get(0);

                // For example, a 3 m move keeps the camera still, while a 7 m move animates it to
                // the new point and keeps the current zoom.
                float distanceFromLastLocation = (previousLocation != null ? location.distanceTo(previousLocation) : 0);

                if (map != null) {
                    // Follow the user when they moved more than 5 meters
                    if (distanceFromLastLocation > 5f) {
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), map.getCameraPosition().zoom);
                        map.animateCamera(update);
                    }
                    updateMyCurrentLocationLandmark(location);
                }

                // The fix is stored even while map is null, so the first result after the map is
                // ready measures against it.
                previousLocation = location;

                // Before the first fix, markers is empty, so this loop does nothing.
                if (!allowClickOutsideClickableArea)
                    updateMarkers(location);
            }
        };
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, asynchronously. Until then map is null and locationRequest is
        // unset.
        mapFragment.getMapAsync(this);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Before initLocationUpdates has run, locationRequest is null and this does nothing.
        startLocationUpdates();
        centerAtMyLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while the activity is paused; onResume requests them again with the same
        // request.
        stopLocationUpdates();
    }

    // The location permission asked for by initLocationUpdates: once granted, locate the map.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the map without location updates until the activity is recreated.
        if (requestCode == PermissionHelper.PRIRALIN_PERMISSION_LOCATION_REQUEST && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLocationUpdates();
        }
    }

    public void startLocationUpdates() {
        // The request exists only once initLocationUpdates has run with the permission held.
        if (fusedLocationClient != null && locationRequest != null)
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    public void stopLocationUpdates() {
        if (fusedLocationClient != null)
            fusedLocationClient.removeLocationUpdates(locationCallback);
    }





    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        map.setMinZoomPreference(ZOOM_MIN);
        map.setMaxZoomPreference(ZOOM_MAX);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker clickedMarker) {
                // A marker that is not in the map, such as the user's own marker, gives null. Its
                // click is consumed.
                MarkerInfo info = markers.get(clickedMarker);
                if (info == null) {
                    return true;
                }
                if (info.clickable) {
                    startScanWithExperienceId(info.experience.id);
                    return false;   // Let the default marker behaviour run
                } else {
                    return true;    // Cancel event, not show marker InfoWindow
                }
            }
        });

        // Add the center my location floating button
        findViewById(R.id.mapCenterImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerAtMyLocation();
            }
        });

        // Create the allowed area circle to show greyed or highlighted markers. Init coordinates and paint it. Add it to map
        CircleOptions circleOptions = new CircleOptions()
                .center(new LatLng(0, 0))
                .radius(CLICKABLE_RADIUS_IN_METERS)
                .strokeWidth(0f) // No visible border
                .fillColor(Color.argb(60, 19, 37, 95))
                .clickable(true);
        // The circle's 50 m radius matches the distance rule in updateMarkers, so markers inside
        // it are the clickable ones.
        clickableArea = this.map.addCircle(circleOptions);


        // This is called here so that map is already set when the last-location success listener
        // animates the camera.
        initLocationUpdates(); // Start location updates, ask for permission if needed

    }

    public void centerAtMyLocation() {

        // Each condition must hold, so calls before the map is ready or before the first fix do
        // nothing.
        if (map != null && myLocationMarker != null && myLocationMarker.getPosition() != null) {
            LatLng myLocation = myLocationMarker.getPosition();
            CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
            cameraBuilder.zoom(ZOOM_MAX);
            cameraBuilder.target(myLocation);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));

        }
    }

    private void startScanWithExperienceId(String experienceId) {
        Intent intent = new Intent(this, ScanActivity.class);
        // These are the same flags and extras HomeActivity uses to launch an experience, but the
        // ARCore extra is not passed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.priralin.initial.experience.id", experienceId);
        intent.putExtra("com.priralin.initial.back",true);
        startActivity(intent);
    }

    private void initLocationUpdates() {

        if (PermissionHelper.needsToRequestLocationPermissions(this)) {
            // When a prompt is shown, onRequestPermissionsResult calls this again once it is granted.
            PermissionHelper.requestLocationPermission(this);
        }
        else {

            // The last known location can be null, for example with no recent fix. Then only the
            // periodic updates place the user.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // We already have a proper location. We "populate" our map with the current last known position
                    if (location != null) {
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_INITIAL);
                        map.animateCamera(update);
                        updateMyCurrentLocationLandmark(location);
                    }
                }
            });
            locationRequest = LocationRequest.create();
            // Updates come every 5 s, or as often as every 2 s when another source has fixes, at
            // high accuracy.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // onResume may have run before the request existed, so updates start here.
            startLocationUpdates();
        }



    }



    // This method is all about generating some random experiences near you, for the map
    private void populateMarkers(Location myLocation) {

        // Near experiences
            addRandomMarker(myLocation, true, ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.PRIRALIN));
            // Five markers are placed within the clickable radius, one per call, with one family
            // drawn twice.
            addRandomMarker(myLocation, true, ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.CCR));
            addRandomMarker(myLocation, true, ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.CCR));
            addRandomMarker(myLocation, true, ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.MOVISTAR));
            addRandomMarker(myLocation, true, ExperienceManager.getInstance().getRandomMapExperience(MapExperience.Family.NINOGORDO));

            // All around experiences
            for (int i = 0; i < MAX_MARKERS; i++) {
                // Each call here draws a random experience from any family.
                addRandomMarker(myLocation, false, ExperienceManager.getInstance().getRandomMapExperience());
            }



    }

    private void addRandomMarker(Location myLocation, boolean forClickable, MapExperience mapExperience) {
        // The radius is converted to degrees by approximation. The clickable state is therefore
        // recomputed from the measured distance and not taken from forClickable.
        LatLng randomPosition = getRandomLocationNearby(myLocation, forClickable ? CLICKABLE_RADIUS_IN_METERS : ALL_EXPERIENCES_RADIUS_IN_METERS);

        boolean clickable = true;
        if (myLocation != null) {
            float distanceFromMe = distBetween(randomPosition.latitude, randomPosition.longitude, myLocation.getLatitude(), myLocation.getLongitude());
            // A marker is clickable at 50 m or less. For example, 49.9 m is clickable and 50.1 m
            // is not.
            clickable = !(distanceFromMe > CLICKABLE_RADIUS_IN_METERS);
        }

        // The icon comes from the experience and depends on the clickable state, so a change of
        // state needs a new marker.
        Marker marker = map.addMarker(new MarkerOptions().position(randomPosition).icon(BitmapDescriptorFactory.fromResource(mapExperience.getDrawableId(clickable))));
        markers.put(marker, new MarkerInfo(mapExperience, clickable));
    }

    // If there are already markers, then, we update the marker for our location and our allowed area positions
    // Else, it means we don't have your position. So we add a marker to our view.
    public void updateMyCurrentLocationLandmark(Location currentLocation) {

        // The radius is reset on every fix.
        clickableArea.setRadius(CLICKABLE_RADIUS_IN_METERS);

        // The first fix adds the user marker, centres the map on it, and then lays out markers
        // around that point.
        if (myLocationMarker == null) {
            try {
                myLocationMarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_user_location)) // TODO: valdría la pena cambiar el ícono?
                        .anchor(0.5f, 0.5f)
                );

                centerAtMyLocation();

            } catch (Exception e) {
                // Keep going without a location marker if it can't be added
                myLocationMarker = null;
            }
            // The markers stay where they were placed around this first fix while the user moves;
            // later fixes only update their clickable state.
            populateMarkers(currentLocation);
        }

        // The circle and the user marker move together, so the visible circle matches the distance
        // used by updateMarkers.
        if (myLocationMarker != null) {
            clickableArea.setCenter(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            myLocationMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    // radius in meters
    // meter = 1/111000 degree
    public LatLng getRandomLocationNearby(Location point, int radius) {
        // A new Random is created on every call.
        Random random = new Random();

        // Convert radius from meters to degrees
        double radiusInDegrees = radius / 111000f;

        double u = random.nextDouble();
        double v = random.nextDouble();
        // Taking the square root of u spreads points evenly over the disc's area. Without it,
        // points would gather near the centre.
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances
        double newX = x / Math.cos(Math.toRadians(point.getLatitude()));

        double foundLongitude = newX + point.getLongitude();
        double foundLatitude = y + point.getLatitude();

        return new LatLng(foundLatitude, foundLongitude);
    }

    // Refreshes the markers whose clickable state changed with the new location
    private void updateMarkers(Location location) {

        // A call made while an update is running returns without doing anything.
        if (updatingMarkers)
            return;

        updatingMarkers = true;

        Iterator markerIterator = markers.entrySet().iterator();

        boolean currentClickableValue;
        boolean newClickableValue;

        Marker currentMarker;
        MarkerInfo currentMarkerInfo;

        // We will create new markers with the correct drawable, and then, if each old marker has different "clickable" state, then we delete it and add a new one
        Map<Marker, MarkerInfo> markersToAdd = new HashMap<>();
        Map<Marker, MarkerInfo> markersToRemove = new HashMap<>();

        while (markerIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) markerIterator.next();
            currentMarker = (Marker) mapElement.getKey();
            currentMarkerInfo = (MarkerInfo) mapElement.getValue();
            currentClickableValue = currentMarkerInfo.clickable;

            float distanceFromMe = distBetween(currentMarker.getPosition().latitude, currentMarker.getPosition().longitude, location.getLatitude(), location.getLongitude());
            newClickableValue = !(distanceFromMe > CLICKABLE_RADIUS_IN_METERS);

            // The new marker is added before the old one is removed from the map view.
            if (currentClickableValue != newClickableValue) {
                // The marker has a different state now, so it is replaced by one with the matching icon
                markersToRemove.put(currentMarker, currentMarkerInfo);
                // The same MarkerInfo object is moved from the old key to the new one, so changing
                // it here updates the entry that gets re-added.
                currentMarkerInfo.clickable = newClickableValue;
                Marker newMarkerCreated = map.addMarker(new MarkerOptions().position(currentMarker.getPosition()).icon(BitmapDescriptorFactory.fromResource(currentMarkerInfo.experience.getDrawableId(newClickableValue))));
                currentMarker.remove();
                markersToAdd.put(newMarkerCreated, currentMarkerInfo);
            }
        }


        // We now remove and add markers
        for (Map.Entry<Marker, MarkerInfo> entry : markersToRemove.entrySet()) {
            Marker key = entry.getKey();
            markers.remove(key);
        }
        for (Map.Entry<Marker, MarkerInfo> entry : markersToAdd.entrySet()) {
            Marker key = entry.getKey();
            MarkerInfo value = entry.getValue();

            markers.put(key, value);

        }

        updatingMarkers = false;

    }

    /**
     * This is the haversine distance. The Earth radius is in miles, and the result is converted at
     * 1609 m per mile. For example, a latitude difference of 0.00045° is 7.854e-6 rad, times
     * 3958.75 is 0.0311 miles, or about 50 m.
     */
    private float distBetween(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat2 - lat1);
        double lngDiff = Math.toRadians(lng2 - lng1);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }

}
