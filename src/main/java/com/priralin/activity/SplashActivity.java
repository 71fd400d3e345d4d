/*
 * Splash screen that waits half a second, then routes to the tour, the permission screen or
 * HomeActivity. A link opened with ACTION_VIEW supplies an experience id from the last path
 * segment of its URI. That id is forwarded to whichever screen comes next and then cleared. Each
 * route finishes this activity.
 */
package com.priralin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.sdk.PriraLinUtils;
import com.priralin.utils.PermissionHelper;

public class SplashActivity extends AppCompatActivity {
    private String initialExperienceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Uri data;
        Intent intent = getIntent();
        // For example, a VIEW intent whose data ends in /abc yields the id abc; other intents
        // leave it null.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && (data = intent.getData()) != null) {
            initialExperienceId = data.getLastPathSegment();
        }

        // After 500 ms onSetupCompleted runs, which loads bundle data before choosing the next
        // screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onSetupCompleted();
            }
        }, 500);
    }

    private void onSetupCompleted() {
        PriraLinUtils.initBundleData(this);
        // The tour comes first; only once it has been dismissed are permissions checked, and a
        // missing camera or location permission leads to the permission screen.
        if(shallShowTour()) {
            showTour();
        } else {
            if(PermissionHelper.needsToRequestCameraPermissions(this) || PermissionHelper.needsToRequestLocationPermissions(this)) {
                goToRequestCameraActivity();
            } else {
                goToHome();
            }
        }
    }

    private void goToRequestCameraActivity() {
        Intent intent = new Intent(this, RequestCameraPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(initialExperienceId!=null) {
            intent.putExtra("com.priralin.initialExperience", initialExperienceId);
            initialExperienceId = null;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        if(initialExperienceId!=null) {
            intent.putExtra("com.priralin.initialExperience", initialExperienceId);
            initialExperienceId = null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Zero animations together with FLAG_ACTIVITY_NO_ANIMATION make the switch to home
        // immediate, unlike the fades used on the other routes.
        overridePendingTransition(0, 0);
        finish();
    }

    private boolean shallShowTour() {
        SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Defaults to true, so a fresh install shows the tour until TourActivity stores false
        // under the same key in the same preferences file.
        return settings.getBoolean(TourActivity.SHOW_TOUR_KEY, true);
    }

    private void showTour() {
        Intent intent = new Intent(this, TourActivity.class);
        if(initialExperienceId!=null) {
            intent.putExtra("com.priralin.initialExperience", initialExperienceId);
            initialExperienceId = null;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
