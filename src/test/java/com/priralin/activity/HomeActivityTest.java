/*
 * Tests the home screen's buttons: scan asks for the camera under request code 100, the map button
 * asks for fine location under 101 and then for the camera, and scan on a device without ARCore
 * offers the store first. ARCore is simulated by installing a package named com.google.ar.core,
 * permission answers are fed straight to onRequestPermissionsResult, and started screens are read
 * through NextScreen.of. Other tests check that a screen the user cancelled, was refused or
 * already reached does not open on a later resume, that the settings icon opens the editor
 * settings, and that an initial experience extra opens scan at once.
 */
package com.priralin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priralin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: Home's Scan, Map and settings buttons and its initial experience. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Registering a PackageInfo with only the ARCore package name is enough for the package
     * manager to list it as installed.
     */
    private static void installArCore() {
        PackageInfo arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(arCore);
    }

    /** Answers the permission request the screen just made, as the user granting or refusing it. */
    private static void answerRequested(HomeActivity home, String permission, int requestCode, boolean grant) {
        // Takes the last request Robolectric recorded and checks its code and first permission, so
        // an unexpected request fails the test here.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        // The grant goes into the shadow application before the result is delivered, so a later
        // permission check agrees with the result array.
        if (grant) {
            shadowOf(home.getApplication()).grantPermissions(permission);
        }
        home.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Answers the component's class name, the data string for an intent with no component such as
     * a store link, or null when nothing more was started.
     */
    private static String next(HomeActivity home) {
        Intent intent = NextScreen.of(home);
        return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void scanAsksForTheCameraOffersArCoreAndOpensScan() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.homeScanButton).performClick();
        answerRequested(home, Manifest.permission.CAMERA, 100, true);

        // Camera granted without ARCore: exactly one dialog, the ARCore offer, and no scan screen
        // yet.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.arcore_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the store page for ARCore, and nothing else is started with
        // it.
        assertEquals("market://details?id=com.google.ar.core", next(home));
        assertNull(next(home));

        // back from the store with ARCore installed
        installArCore();
        // Coming back with ARCore installed, the resume opens the scan that was waiting.
        controller.pause().resume();
        assertEquals(ScanActivity.class.getName(), next(home));
    }

    @Test
    public void mapAsksForLocationThenCameraAndOpensMap() {
        installArCore();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.homeMasksButton).performClick();
        answerRequested(home, Manifest.permission.ACCESS_FINE_LOCATION, 101, true);
        answerRequested(home, Manifest.permission.CAMERA, 100, true);
        assertEquals(MapActivity.class.getName(), next(home));
        assertNull(next(home));
    }

    @Test
    public void aRefusedOrAlreadyOpenedScreenIsNotOpenedLater() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // scan waits behind the ARCore dialog, which the user cancels; the map then opens
        home.findViewById(R.id.homeScanButton).performClick();
        answerRequested(home, Manifest.permission.CAMERA, 100, true);
        // Cancelling the ARCore dialog drops the waiting scan, so after the map opens, a resume
        // starts neither scan nor map again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        installArCore();
        home.findViewById(R.id.homeMasksButton).performClick();
        answerRequested(home, Manifest.permission.ACCESS_FINE_LOCATION, 101, true);
        assertEquals(MapActivity.class.getName(), next(home));
        controller.pause().resume();
        assertNull(next(home));

        // the camera refused on the map button, then on the scan button, then granted in the settings
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.homeMasksButton).performClick();
        answerRequested(home, Manifest.permission.CAMERA, 100, false);
        home.findViewById(R.id.homeScanButton).performClick();
        answerRequested(home, Manifest.permission.CAMERA, 100, false);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertNull(next(home));
    }

    @Test
    public void settingsIconOpensEditorSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.imgSettings).performClick();
        assertEquals(EditorSettingsActivity.class.getName(), next(home));
    }

    @Test
    public void initialExperienceOpensScanWithIt() {
        installArCore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted and ARCore present, the "42" extra makes setup open scan with
        // that id, the back-after-close and ARCore-installed flags set, and nothing else.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE, "42")).setup().get();
        Intent scan = NextScreen.of(home);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("42", scan.getStringExtra(ScanActivity.INTENT_EXTRA_INITIAL_EXPERIENCE_ID));
        assertTrue(scan.getBooleanExtra(ScanActivity.INTENT_EXTRA_BACK_AFTER_CLOSE, false));
        assertTrue(scan.getBooleanExtra(ScanActivity.INTENT_EXTRA_ARCORE_INSTALLED, false));
        assertNull(next(home));
    }
}
