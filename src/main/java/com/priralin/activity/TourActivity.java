/*
 * Four-page introduction in a ViewPager with a page indicator, plus a button that ends the tour.
 * Ending it stores false under SHOW_TOUR_KEY, which SplashActivity reads to skip the tour next
 * time. It then goes to the permission screen if camera permission is missing, or straight to
 * HomeActivity otherwise. An initial experience id from the launching intent is handed to
 * whichever screen comes next and then cleared.
 */
package com.priralin.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priralin.R;
import com.priralin.utils.PermissionHelper;
import com.rd.Orientation;
import com.rd.PageIndicatorView;

public class TourActivity extends AppCompatActivity {

    /**
     * Preference key read by SplashActivity, where it defaults to true until this screen writes
     * false.
     */
    public static final String SHOW_TOUR_KEY = "com.priralin.prefrences.showTour";
    public static final String BACK_IS_HOME = "BACK_IS_HOME";

    private TourPagerAdapter pagerAdapter;
    private ViewPager pager;
    private PageIndicatorView indicator;
    private TextView btnBegin;

    private boolean backIsHome = false;
    /**
     * Optional id from the launching intent, forwarded once by the navigation methods and then set
     * to null.
     */
    private String initialExperienceId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backIsHome = getIntent().getBooleanExtra(BACK_IS_HOME, false);

        if (getIntent().hasExtra("com.priralin.initialExperience")) {
            initialExperienceId = getIntent().getStringExtra("com.priralin.initialExperience");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_tour);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        btnBegin = findViewById(R.id.tour_finish);
        btnBegin.setText(getString(R.string.activity_tour_jump));
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(SHOW_TOUR_KEY, false);
                // commit writes synchronously, so the flag is stored before the next screen starts
                // and this one finishes.
                editor.commit();
                // Hidden before navigating, so it cannot be tapped again while this screen
                // finishes.
                TourActivity.this.btnBegin.setVisibility(View.GONE);
                goToRequestCameraActivity();

            }
        });

        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.tour_viewPager);
        pager.setAdapter(pagerAdapter);
        // Starts on the first page; the indicator set up below follows the pager's position.
        pager.setCurrentItem(0);

        indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setOrientation(Orientation.HORIZONTAL);
        indicator.setUnselectedColor(ContextCompat.getColor(this, R.color.priralin_dark_gray));
        indicator.setSelectedColor(ContextCompat.getColor(this, R.color.priralin_green));

    }

    private void goToRequestCameraActivity() {
        // Only camera permission is checked here, so a missing location permission alone still
        // goes straight to HomeActivity.
        if(PermissionHelper.needsToRequestCameraPermissions(this)) {
            Intent intent = new Intent(this, RequestCameraPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(initialExperienceId!=null) {
                intent.putExtra("com.priralin.initialExperience", initialExperienceId);
                initialExperienceId = null;
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else {
            goToHomeActivity();
        }
    }

    private void goToHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(initialExperienceId!=null) {
            intent.putExtra("com.priralin.initialExperience", initialExperienceId);
            initialExperienceId = null;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled, and only a grant leads to HomeActivity. A denial or an
        // empty result leaves the tour open.
        switch (requestCode) {
            // Any other request code falls through the switch and does nothing.
            case PermissionHelper.PRIRALIN_PERMISSION_CAMERA_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goToHomeActivity();
                }
            }
        }
    }



    /**
     * Supplies one TourPageFragment per position, built by TourPageFragment.newInstance.
     */
    public class TourPagerAdapter extends FragmentPagerAdapter {

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TourPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Four pages, so getItem only receives positions 0 to 3.
            return 4;
        }
    }
}
