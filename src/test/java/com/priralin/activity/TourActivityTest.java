/*
 * Runs the tour screen and, while stepping through four positions, reads the title and description
 * of every page the pager builds. It checks that set against the string resources, both before and
 * after the activity is recreated. Jump must clear the show-tour flag in the package-named shared
 * preferences, finish the tour, and start the next screen. That screen is the permission screen,
 * or Home with the initial-experience extra carried over when the camera is already granted.
 */
package com.priralin.activity;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.R;
import com.rd.PageIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the tour's four pages with the indicator; Jump stores "tour seen" and goes on. */
@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    /**
     * The flag is read with a default of true, so a missing key fails the check just as an
     * unchanged flag would.
     */
    private Intent jump(TourActivity tour) {
        tour.findViewById(R.id.tour_finish).performClick();
        assertFalse(tour.getSharedPreferences(tour.getPackageName(), 0).getBoolean(TourActivity.SHOW_TOUR_KEY, true));
        assertTrue(tour.isFinishing());
        return shadowOf(tour).getNextStartedActivity();
    }

    /**
     * Pages are collected into a set because the pager also keeps the current page's neighbours as
     * children. One position therefore yields several entries, and the duplicates collapse. Each
     * jump is made without smooth scrolling, and idling lets the pager build and attach the new
     * page views before they are read.
     */
    private static Set<String> pagesShown(TourActivity tour) {
        ViewPager pager = tour.findViewById(R.id.tour_viewPager);
        Set<String> shown = new HashSet<>();
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.tour_page_title)).getText() + ": "
                        + ((TextView) pager.getChildAt(i).findViewById(R.id.tour_page_description)).getText());
            }
        }
        return shown;
    }

    @Test
    public void fourPagesThenJumpGoesToThePermissionScreen() {
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class).setup();
        TourActivity tour = controller.get();
        assertTrue(tour.findViewById(R.id.indicator) instanceof PageIndicatorView);
        int[] texts = {R.string.activity_tour_page1_title, R.string.activity_tour_page1_description,
                R.string.activity_tour_page2_title, R.string.activity_tour_page2_description,
                R.string.activity_tour_page3_title, R.string.activity_tour_page3_description,
                R.string.activity_tour_page4_title, R.string.activity_tour_page4_description};
        Set<String> expected = new HashSet<>();
        // The ids alternate title and description, so stepping by two pairs them: eight ids give
        // four "title: description" entries.
        for (int i = 0; i < texts.length; i += 2) {
            expected.add(tour.getString(texts[i]) + ": " + tour.getString(texts[i + 1]));
        }

        assertEquals(expected, pagesShown(tour));
        // pages that the system re-creates (rotation, process restore) keep their own content
        tour = controller.recreate().get();
        assertEquals(expected, pagesShown(tour));
        assertEquals(tour.getString(R.string.activity_tour_jump), ((TextView) tour.findViewById(R.id.tour_finish)).getText().toString());
        assertEquals(RequestCameraPermissionActivity.class.getName(), jump(tour).getComponent().getClassName());
    }

    @Test
    public void jumpGoesHomeWhenTheCameraIsGranted() {
        // Granting the camera before launch changes Jump's target from the permission screen to
        // Home.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent start = new Intent().putExtra("com.priralin.initialExperience", "7");
        Intent next = jump(Robolectric.buildActivity(TourActivity.class, start).setup().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE));
    }
}
