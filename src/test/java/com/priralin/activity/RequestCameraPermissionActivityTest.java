/*
 * Drives the permission screen under Robolectric by clicking its buttons, reading back the
 * permission request the activity made, and delivering an answer through
 * onRequestPermissionsResult as the system would. Each test checks one outcome: how granted
 * buttons look and the Home intent that follows, the Skip path, or the dialogs shown after
 * repeated denials. Started screens are read through NextScreen, which passes over the
 * permission-prompt intents that Robolectric records as started activities.
 */
package com.priralin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.priralin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the permission screen asks for each permission, marks it granted and leads Home. */
@RunWith(RobolectricTestRunner.class)
public class RequestCameraPermissionActivityTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own fully set-up screen.
     * The extra "9" is what bothGrantedLeadHome expects to find again on the Home intent.
     */
    private RequestCameraPermissionActivity screen = Robolectric.buildActivity(RequestCameraPermissionActivity.class,
            new Intent().putExtra("com.priralin.initialExperience", "9")).setup().get();

    /**
     * Clicks the button, then asserts that the activity asked for exactly that one permission with
     * the given request code, 100 for camera and 101 for location. Granting on the shadow
     * application before the callback keeps any later permission check consistent with the answer
     * delivered.
     */
    private void askAndAnswer(int button, String permission, int requestCode, boolean grant) {
        screen.findViewById(button).performClick();
        // The shadow keeps only the most recent request, so this must be read right after the
        // click and before any other request is made.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (grant) {
            shadowOf(screen.getApplication()).grantPermissions(permission);
        }
        // The results array has one entry, matching the single permission requested.
        screen.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * A granted button must be activated, no longer clickable, show its "activated" text, and have
     * its icon made visible.
     */
    private void assertActivated(int button, int icon, int text) {
        TextView view = screen.findViewById(button);
        assertTrue(view.isActivated());
        assertFalse(view.isClickable());
        assertEquals(screen.getString(text), view.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(icon).getVisibility());
    }

    @Test
    public void bothGrantedLeadHome() {
        // The icon starts hidden, so the later VISIBLE check shows that the grant changed it.
        assertEquals(View.GONE, screen.findViewById(R.id.imgCameraActivated).getVisibility());
        askAndAnswer(R.id.btnActivateCamera, Manifest.permission.CAMERA, 100, true);
        assertActivated(R.id.btnActivateCamera, R.id.imgCameraActivated, R.string.camera_permission_activated);
        askAndAnswer(R.id.btnActivatePosition, Manifest.permission.ACCESS_FINE_LOCATION, 101, true);
        assertActivated(R.id.btnActivatePosition, R.id.imgPositionActivated, R.string.location_permission_activated);
        // Right after the second grant nothing has started yet. The move to Home is posted to the
        // main looper, and advancing it by one second runs that step.
        assertNull(NextScreen.of(screen));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent home = NextScreen.of(screen);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("9", home.getStringExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE));
        // Only one Home screen is started, so a second read finds none.
        assertNull(NextScreen.of(screen));
    }

    @Test
    public void skipLeadsHome() {
        screen.findViewById(R.id.btnPermissionSkip).performClick();
        assertEquals(HomeActivity.class.getName(), NextScreen.of(screen).getComponent().getClassName());
        // Skip starts Home and also finishes this screen, so going back does not return to it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondDenialExplainsWithRetryThenSettings() {
        askAndAnswer(R.id.btnActivateCamera, Manifest.permission.CAMERA, 100, false);
        // A first denial, with the rationale flag unset, shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the rationale flag set, a denial must show the camera explanation with a Retry
        // button. Pressing Retry must issue a new camera request, which shows up as a different
        // request object than the one captured before the click.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        askAndAnswer(R.id.btnActivateCamera, Manifest.permission.CAMERA, 100, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.camera_permissions_explained), shadowOf(dialog).getMessage().toString());
        assertEquals(screen.getString(R.string.permissions_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the dialog click posted, including the new request.
        ShadowLooper.idleMainLooper();
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        // the user ticked "don't ask again": only the app settings can grant it now
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // The same denial with the rationale flag cleared switches the dialog to the stop-asking
        // message. Its positive button opens this package's app details in system settings,
        // identified by the "package:" data URI.
        askAndAnswer(R.id.btnActivateCamera, Manifest.permission.CAMERA, 100, false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.camera_permissions_explained_stop_ask), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = NextScreen.of(screen);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.priralin", settings.getDataString());
    }
}
