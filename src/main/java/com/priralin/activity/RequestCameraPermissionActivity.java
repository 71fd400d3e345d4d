/*
 * Shows two buttons that ask for camera and location permission, marks each one done once it is
 * granted, and moves on to HomeActivity when both are held or when the user skips. A button click
 * checks its permission through PermissionHelper. If the permission is missing, the callback is
 * stored in onPermissionRequested and the system request is made, and onRequestPermissionsResult
 * later runs that stored callback. The grant callbacks and onResume both call
 * checkPermissionsAndGoToMain, which posts one delayed launch guarded by
 * mainActivityAlreadyLaunched. An initial experience id taken from the launching intent is
 * forwarded to HomeActivity once.
 */
package com.priralin.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.utils.PermissionHelper;

//Activity used to request initial permissions to the user
public class RequestCameraPermissionActivity extends AppCompatActivity {

    /**
     * Set as soon as the delayed HomeActivity launch is posted, so later calls from onResume or a
     * grant callback post nothing more.
     */
    private boolean mainActivityAlreadyLaunched=false;
    /**
     * Optional id from the launching intent, handed to HomeActivity by goToMain and then cleared;
     * null when the intent had no such extra.
     */
    private String initialExperienceId = null;
    /**
     * The two permission buttons, restyled by enableButton and disableButton as each permission
     * changes.
     */
    TextView camera, location;

    //OnPermissionRequested used by checkLocationPermission and checkCameraPermission
    private PermissionHelper.OnPermissionRequested onPermissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_permission);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getIntent().hasExtra("com.priralin.initialExperience")) {
            initialExperienceId = getIntent().getStringExtra("com.priralin.initialExperience");
        }
        camera = findViewById(R.id.btnActivateCamera);
        location = findViewById(R.id.btnActivatePosition);


        //Clickable buttons to activate the permission for camera or location
        findViewById(R.id.btnActivateCamera).setOnClickListener(view -> checkCameraPermissionAndContinue(new PermissionHelper.OnPermissionRequested() {
            @Override
            public void onPermissionGranted() {
                // Runs at once when the camera permission is already held, or later from
                // onRequestPermissionsResult after the user grants it.
                disableButton(camera, getString(R.string.camera_permission_activated), R.id.imgCameraActivated);
                checkPermissionsAndGoToMain();
            }

            // A denial leaves the button enabled so the user can tap again; the notice about
            // settings is raised in onRequestPermissionsResult, not here.
            @Override
            public void onPermissionDenied() {

            }
        }));

        // Same flow as the camera button but for location; both buttons share the single
        // onPermissionRequested field, so only the latest stored callback is answered.
        findViewById(R.id.btnActivatePosition).setOnClickListener(view -> checkLocationPermissionAndContinue(new PermissionHelper.OnPermissionRequested() {
            @Override
            public void onPermissionGranted() {
                disableButton(location, getString(R.string.location_permission_activated), R.id.imgPositionActivated);
                checkPermissionsAndGoToMain();
            }

            @Override
            public void onPermissionDenied() {

            }
        }));


        // Once the delayed launch is posted, skipping adds no second one.
        findViewById(R.id.btnPermissionSkip).setOnClickListener(view -> {
            if (!mainActivityAlreadyLaunched) goToMain();
        });
}


    //Initialize the button's status
    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume, so permissions granted in system settings while this screen was
        // hidden update the buttons and can trigger the launch.
        if(!PermissionHelper.needsToRequestCameraPermissions(this)){
            disableButton(camera, getString(R.string.camera_permission_activated), R.id.imgCameraActivated);
            checkPermissionsAndGoToMain();

        }else{
            enableButton(camera, getString(R.string.camera_permission_activate), R.id.imgCameraActivated);
        }
        if(!PermissionHelper.needsToRequestLocationPermissions(this)){
            disableButton(location, getString(R.string.location_permission_activated), R.id.imgPositionActivated);
            checkPermissionsAndGoToMain();
        }else {
            enableButton(location, getString(R.string.location_permission_activate), R.id.imgPositionActivated);
        }
    }

    //The permissions enabled through the system must be captured here
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // If request is cancelled, the result arrays are empty.
        if(grantResults.length!=1){
            // Only a one-entry result is handled; an empty array from a cancelled request returns
            // without running any callback.
            return;

        }
        int grantResult=grantResults[0];

        // Camera and location results take the same path: the stored callback, set by whichever
        // button made the request, decides what happens, and other request codes are ignored.
        switch (requestCode) {
                case PermissionHelper.PRIRALIN_PERMISSION_CAMERA_REQUEST:
                case PermissionHelper.PRIRALIN_PERMISSION_LOCATION_REQUEST:
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        if(null!=onPermissionRequested) onPermissionRequested.onPermissionGranted();
                    } else {
                        if(null!=onPermissionRequested) onPermissionRequested.onPermissionDenied();
                        //If permissions are denied, notify the user
                        PermissionHelper.notifyUserMustGrantPermissionsFromSettingsIfNeeded(this,requestCode);
                    }
                    return;
            }

    }

    //check the existence of camera permissions, amd request if they miss, if they exist, run
    public void checkCameraPermissionAndContinue(PermissionHelper.OnPermissionRequested onPermissionRequested) {
        // When the permission is missing, the callback is kept for onRequestPermissionsResult;
        // otherwise it runs immediately, before this method returns.
        if(PermissionHelper.needsToRequestCameraPermissions(this)){this.onPermissionRequested=onPermissionRequested; PermissionHelper.requestCameraPermission(this);}
        else onPermissionRequested.onPermissionGranted();
    }

    //check the existence of location permissions, amd request if they miss, if they exist, run
    public void checkLocationPermissionAndContinue(PermissionHelper.OnPermissionRequested onPermissionRequested) {
        // Same rule as the camera check, using the location request instead.
        if(PermissionHelper.needsToRequestLocationPermissions(this)){this.onPermissionRequested=onPermissionRequested; PermissionHelper.requestLocationPermission(this);}
        else onPermissionRequested.onPermissionGranted();
    }



    /**
     * Shows a permission as still to do: not activated, tappable, with the given label and its
     * check image hidden.
     */
    private void enableButton(TextView textView, String title, int imageViewId) {
        textView.setActivated(false);
        textView.setClickable(true);
        textView.setText(title);
        findViewById(imageViewId).setVisibility(View.GONE);

    }
    /**
     * Shows a permission as granted: activated style, no longer clickable, the granted label and
     * the check image with id imageViewId visible.
     */
    final void disableButton(TextView textView, String title, int imageViewId) {
        textView.setActivated(true);
        textView.setClickable(false);
        textView.setText(title);
        findViewById(imageViewId).setVisibility(View.VISIBLE);

    }


    /**
     * Starts HomeActivity, forwarding the initial experience id once, and finishes this screen so
     * that back does not return to it.
     */
    private void goToMain() {
        Intent nextActivity=new Intent(this, HomeActivity.class);
        if(initialExperienceId!=null){
            nextActivity.putExtra("com.priralin.initialExperience", initialExperienceId);
            initialExperienceId=null;
        }
        startActivity(nextActivity);
        finish();
    }


    //When both permissions are active, a mainActivity screen is executed.
    final synchronized void checkPermissionsAndGoToMain(){

        // All three conditions must hold; for example, a grant callback followed by onResume
        // within the delay finds the flag already set and posts nothing.
        if(!PermissionHelper.needsToRequestLocationPermissions(this) && !PermissionHelper.needsToRequestCameraPermissions(this) && !mainActivityAlreadyLaunched ){

            // goToMain runs 1000 ms later on the looper of the calling thread, which here is the
            // main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMain();
                }
            }, 1000);
            mainActivityAlreadyLaunched =true;
        }
    }
}
