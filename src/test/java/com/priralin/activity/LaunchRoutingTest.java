/*
 * Tests where the splash screen sends the user: it is built with a given intent, the main looper
 * advances 500 ms, the splash must be finishing, and the one activity it started is returned. The
 * tour shows until the preferences file named after the package has SHOW_TOUR_KEY set to false.
 * After that, missing location leads to the permission screen, and with the camera and location
 * granted a deep link reaches Home carrying its id.
 */
package com.priralin.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash screen routes to the tour, the permission screen or Home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // 500 ms of simulated time must cover the splash delay; if routing waited longer,
        // isFinishing would still be false and the test would fail.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private void tourSeen() {
        // Writes to the same private preferences file, named after the package, with commit so the
        // splash reads the value at once.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean(TourActivity.SHOW_TOUR_KEY, false).commit();
    }

    @Test
    public void firstLaunchShowsTheTour() {
        assertEquals(TourActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
    }

    @Test
    public void missingLocationLeadsToThePermissionScreen() {
        tourSeen();
        // Only the camera is granted, so location is what is missing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(RequestCameraPermissionActivity.class.getName(), launch(new Intent()).getComponent().getClassName());
    }

    @Test
    public void deepLinkIdReachesHomeWhenAllIsGranted() {
        tourSeen();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.priralin.example/x/42")).setPackage(app.getPackageName());
        // the manifest sends the link to the splash screen
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Intent next = launch(link);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The id comes from the link's path, "/x/42" giving "42", and is passed on as Home's
        // initial experience.
        assertEquals("42", next.getStringExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE));
    }
}
