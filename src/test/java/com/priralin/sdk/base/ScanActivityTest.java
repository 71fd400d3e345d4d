/*
 * Runs ScanActivity under Robolectric with RecordingEngine shadowing MirageSimulation and logging,
 * in a static list, what the Java side hands the engine. One test stops at the licence refusal,
 * where configure runs with an empty app id and key. The others call BehindTheLicence.enter to
 * mark AR init as done, then invoke the simulation's native callbacks reflectively through
 * engine(). After each callback the main looper is idled, so posted and delayed UI work runs.
 * Assertions cover view visibility, vibration, ExperienceManager history, dialogs and the exact
 * sequence of recorded engine calls.
 */
package com.priralin.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.priralin.R;
import com.priralin.activity.ScanActivity;
import com.priralin.domain.managers.ExperienceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job 7, the scan screen: up to the engine's licence refusal, then behind it (the engine taken as
 * configured, its callbacks driven as the native engine calls them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.RecordingEngine.class)
public class ScanActivityTest {
    /** The engine stand-in, also noting what the Java side hands it. */
    @Implements(value = MirageSimulation.class, isInAndroidSdk = false)
    public static class RecordingEngine extends ShadowMirageSimulation {
        /**
         * The list is static so tests can read it without holding the shadow instance. setUp
         * clears it before each test, so entries never carry over.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Records the surface size along with the app id and key in quotes, so an empty id or key
         * shows up as ''.
         */
        @Implementation
        protected boolean configure(MirageActivity activity, int screenWidth, int screenHeight, int cameraWidth, int cameraHeight, String appId, String appKey, String appVersion, String currentRegionMark, String systemLanguage, String deviceModel, String deviceName, String apkPath, String localStoragePath, boolean draftsEnabled, boolean internetAccessibility, int orientationId) {
            calls.add("configure " + screenWidth + "x" + screenHeight + " '" + appId + "' '" + appKey + "'");
            // After recording, the call is passed on to ShadowMirageSimulation, so its base
            // behaviour still applies.
            return super.configure(activity, screenWidth, screenHeight, cameraWidth, cameraHeight, appId, appKey, appVersion, currentRegionMark, systemLanguage, deviceModel, deviceName, apkPath, localStoragePath, draftsEnabled, internetAccessibility, orientationId);
        }

        @Implementation
        protected void startExperienceWithId(String experienceId) {
            calls.add("start " + experienceId);
            super.startExperienceWithId(experienceId);
        }

        @Implementation
        protected void removeCurrentExperience() {
            calls.add("remove");
            super.removeCurrentExperience();
        }

        /**
         * Torch, camera switch, overlay and text input are only recorded and are not passed on to
         * the base shadow.
         */
        @Implementation
        protected void setFlashTorchMode(boolean state) {
            calls.add("torch " + state);
        }

        @Implementation
        protected void switchCamera() {
            calls.add("switch");
        }

        @Implementation
        protected void setShowScanOverlay(boolean state) {
            calls.add("overlay " + state);
        }

        @Implementation
        protected void inputTextDelivered(long elementId, String text) {
            calls.add("input " + elementId + " " + text);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ScanActivity scan;

    @Before
    public void setUp() {
        RecordingEngine.calls.clear();
        // Sets a fixed ANDROID_ID so every test runs with the same device identifier value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3c9e1f7a20b4d658");
    }

    private ScanActivity open(Intent intent) {
        scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        return scan;
    }

    /** The engine taken as having accepted configure. */
    private void behindTheLicence() throws Exception {
        BehindTheLicence.enter(scan);
    }

    /** The engine asks for the camera, which the device has, then reports it presented. */
    private void cameraUp() {
        // Registers a back-facing camera at index 0 in ShadowCamera, so the camera init below has
        // a device to find.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Called as the native engine would call it. The assertion after it shows the activity now
        // counts the camera as initialized.
        scan.getSimulation().nativeCameraInit();
        assertTrue(scan.cameraIsInitialized());
        ((MirageActivity) scan).getSimulationObserver().onCameraInitialized();
        // Gives the UI work posted after onCameraInitialized a second of main-looper time to run.
        idle(1000);
    }

    /** Calls one of the simulation's callbacks the native engine calls. */
    private void engine(String name, String... args) throws Exception {
        // Matches on name and argument count only. The cast to Object[] spreads the strings over
        // the method's parameters rather than passing the array as one argument. Every callback is
        // followed by one second of idling.
        for (Method m : MirageSimulation.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(scan.getSimulation(), (Object[]) args);
                idle(1000);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void started(String id, String frontCamera, String type) throws Exception {
        // The id fills both the id and the name. The url is empty, draft is "false", and the last
        // flag is "true". The type code stays as the caller gives it, and the tests below pass "7"
        // for the positional experiences that get the tour.
        engine("experienceStarted", id, id, "title", "subtitle", "", frontCamera, "false", type, "true");
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock and runs every task that falls due
        // within the given time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int visibility(int id) {
        return scan.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    private boolean scanning() {
        return ((ShadowMirageSimulation) Shadow.extract(scan.getSimulation())).isScanning();
    }

    @Test
    public void opensOnTheLoadingScreenWhichTheEngineRefusesToLeaveAndIgnoresBack() {
        open(new Intent(app, ScanActivity.class));
        assertTrue(scan.getRootView().getChildAt(0) instanceof MirageView);
        assertNotNull(scan.getSimulation());
        // Building the activity alone does not configure the engine: the first call only comes
        // once the surface reports its size.
        assertTrue(RecordingEngine.calls.isEmpty());

        scan.onSurfaceCreated();
        scan.onSurfaceChanged(1080, 1920);
        // Configure runs with the surface size of 1080x1920 and an empty app id and key. Because
        // AR init never completes, the loading container stays up and the content stays gone.
        assertEquals("configure 1080x1920 '' ''", RecordingEngine.calls.get(0));
        assertEquals(View.VISIBLE, visibility(R.id.mainContainerLoading));
        assertEquals(View.GONE, visibility(R.id.mainContainerContent));

        // Back is ignored while loading, so the activity does not start finishing.
        scan.onBackPressed();
        assertFalse(scan.isFinishing());
    }

    @Test
    public void cameraPresentedScansUntilTheTimeoutAndDetectionVibratesOnce() throws Exception {
        open(new Intent(app, ScanActivity.class));
        behindTheLicence();
        cameraUp();
        assertTrue(scanning());
        assertTrue(RecordingEngine.calls.contains("overlay true"));
        assertEquals(View.VISIBLE, visibility(R.id.scanningOverlay));
        assertEquals(View.VISIBLE, visibility(R.id.mainContainerContent));

        // Twelve idle seconds run past the scanning timeout. Scanning stops and the disabled
        // overlay appears, and its enable button restarts scanning.
        idle(12000);
        assertFalse(scanning());
        assertEquals(View.VISIBLE, visibility(R.id.overlayScannerDisabled));
        scan.findViewById(R.id.btnScannerEnable).performClick();
        idle(1000);
        assertTrue(scanning());
        assertEquals(View.GONE, visibility(R.id.overlayScannerDisabled));

        Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
        // The first detection vibrates for 400 ms. The vibrator is cancelled before the second
        // detection of the same id, so isVibrating being false shows that no new vibration
        // started.
        engine("experienceDetected", "exp-seen");
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        engine("experienceDetected", "exp-seen");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void startedExperiencesAreSavedShowTheirButtonsAndCloseRemovesThem() throws Exception {
        open(new Intent(app, ScanActivity.class));
        behindTheLicence();
        cameraUp();
        // A start of an experience made for the front camera is stored in the ExperienceManager
        // history and shows the screenshot, close and camera-switch buttons.
        started("exp-front", "true", "1");
        assertNotNull(ExperienceManager.getInstance().getExperience("exp-front"));
        assertEquals(View.VISIBLE, visibility(R.id.imgScreenshotContainer));
        assertEquals(View.VISIBLE, visibility(R.id.imgCloseExperience));
        assertEquals(View.VISIBLE, visibility(R.id.imgSwitchCamera));
        engine("experienceStopped", "");

        // The ground-plane tour shows for the first three positional experiences only.
        int tours = 0;
        // Four positional starts in a row. The tour is counted and skipped whenever it shows, and
        // the first three starts are stopped again. The fourth stays running for the ground-plane
        // checks below, so a total of three shows the tour is skipped from the fourth start on.
        for (int i = 0; i < 4; i++) {
            started("exp-positional", "false", "7");
            if (visibility(R.id.tourContainer) == View.VISIBLE) {
                tours++;
                scan.findViewById(R.id.tour_page_skip).performClick();
                idle(1000);
            }
            assertEquals(View.VISIBLE, visibility(R.id.overlayGroundPlane));
            assertEquals(scan.getString(R.string.ground_plane_no_plane), text(R.id.groundPlaneText));
            if (i < 3) {
                engine("experienceStopped", "");
            }
        }
        assertEquals(3, tours);
        // While the ground-plane overlay is up, the screenshot button stays hidden.
        assertEquals(View.GONE, visibility(R.id.imgScreenshotContainer));
        engine("groundPlaneFound");
        assertEquals(scan.getString(R.string.ground_plane_plane_found), text(R.id.groundPlaneText));
        // Creating the anchor point ends the ground-plane phase: the overlay goes and the
        // screenshot button comes back.
        engine("anchorPointCreated");
        assertEquals(View.GONE, visibility(R.id.overlayGroundPlane));
        assertEquals(View.VISIBLE, visibility(R.id.imgScreenshotContainer));

        // The close button only asks the engine to remove the experience. The view changes wait
        // for the engine's experienceStopped callback, after which the back button is shown and
        // finishes the activity.
        scan.findViewById(R.id.imgCloseExperience).performClick();
        assertTrue(RecordingEngine.calls.contains("remove"));
        engine("experienceStopped", "");
        assertEquals(View.GONE, visibility(R.id.imgScreenshotContainer));
        assertEquals(View.VISIBLE, visibility(R.id.imgBack));
        scan.findViewById(R.id.imgBack).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void groundPlaneTourPagesThatTheSystemRecreatesKeepTheirPageAndEndTheTour() throws Exception {
        // The controller is kept so the same activity can be recreated later, as the system would
        // after a configuration change.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, new Intent(app, ScanActivity.class)).setup();
        scan = controller.get();
        behindTheLicence();
        started("exp-positional", "false", "7");
        assertEquals(View.VISIBLE, visibility(R.id.tourContainer));

        // recreate yields a new activity instance, so its licence state has to be set again before
        // the next start.
        scan = controller.recreate().get();
        behindTheLicence();
        started("exp-positional", "false", "7");
        // The titles are collected in a set, so the check ignores fragment order. The restored
        // pages must show page one and page two, not repeated or blank pages.
        Set<String> titles = new HashSet<>();
        for (Fragment page : scan.getSupportFragmentManager().getFragments()) {
            titles.add(((TextView) page.getView().findViewById(R.id.tour_page_title)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList(scan.getString(R.string.positional_tour_page1_title),
                scan.getString(R.string.positional_tour_page2_title))), titles);
        // Skipping on the recreated tour still ends it: the tour goes and the ground-plane overlay
        // takes its place.
        scan.findViewById(R.id.tour_page_skip).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.overlayGroundPlane));
        assertEquals(View.GONE, visibility(R.id.tourContainer));
    }

    @Test
    public void backAfterCloseModeKeepsNoHistory() throws Exception {
        // With back-after-close set, the started experience is not written to history and the back
        // button is shown at once.
        open(new Intent(app, ScanActivity.class).putExtra(ScanActivity.INTENT_EXTRA_BACK_AFTER_CLOSE, true));
        behindTheLicence();
        started("exp-from-map", "false", "1");
        assertNull(ExperienceManager.getInstance().getExperience("exp-from-map"));
        assertEquals(View.VISIBLE, visibility(R.id.imgBack));
    }

    @Test
    public void flashAndCameraSwitchToggle() throws Exception {
        // Flash and front camera are declared as present so both buttons act. The expected log
        // shows that each camera switch is preceded by a torch false call, including when the
        // torch is already off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        open(new Intent(app, ScanActivity.class));
        behindTheLicence();
        View flash = scan.findViewById(R.id.imgFlash);
        flash.performClick();
        assertTrue(flash.isSelected());
        flash.performClick();
        assertFalse(flash.isSelected());
        View switchCamera = scan.findViewById(R.id.imgSwitchCamera);
        switchCamera.performClick();
        assertTrue(switchCamera.isSelected());
        switchCamera.performClick();
        assertFalse(switchCamera.isSelected());
        assertEquals(List.of("torch true", "torch false", "torch false", "switch", "torch false", "switch"),
                RecordingEngine.calls);
    }

    @Test
    public void lostConnectionShowsTheDialogAndItsReturnStartsThePendingExperience() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the connectivity check completes
        // within the same call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(new Intent(app, ScanActivity.class).putExtra(ScanActivity.INTENT_EXTRA_INITIAL_EXPERIENCE_ID, "exp-wait"));
        behindTheLicence();
        idle(100);
        // The connection is dropped before the camera comes up. The pending initial experience is
        // then held back, and the no-internet dialog is shown instead.
        setConnected(false);
        cameraUp();
        assertEquals(View.VISIBLE, visibility(R.id.dialogLayout));
        assertEquals(scan.getString(R.string.dialog_no_internet_title), text(R.id.dialogMessageTitle));
        assertFalse(RecordingEngine.calls.contains("start exp-wait"));

        // When the connection comes back, the dialog is set INVISIBLE rather than GONE, and the
        // held-back start for exp-wait is sent.
        setConnected(true);
        assertEquals(View.INVISIBLE, visibility(R.id.dialogLayout));
        assertTrue(RecordingEngine.calls.contains("start exp-wait"));
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Installs a Wi-Fi NetworkInfo in the CONNECTED or DISCONNECTED state. Broadcasting
        // CONNECTIVITY_ACTION and idling lets registered receivers run.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1000);
    }

    @Test
    public void errorsAreShownAndThePasswordRequestHandsTheTextToTheEngine() throws Exception {
        open(new Intent(app, ScanActivity.class));
        // No surface or licence state is needed for this. An engine error with code "7" shows a
        // dialog whose message is the engine's own text.
        scan.getSimulation().onError("7", "Engine broke");
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Engine broke", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();

        // The element id "42" travels with the typed text into inputTextDelivered. The log holds
        // only that entry because configure never ran without a surface size.
        scan.getSimulation().inputTextRequsted("42");
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.scene_password_title), ((TextView) password.findViewById(R.id.alertTitle)).getText().toString());
        findEditText(password.getWindow().getDecorView()).setText("s3cret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of("input 42 s3cret"), RecordingEngine.calls);
    }

    /**
     * Searches depth-first and returns the first EditText found, or null. The loop condition
     * checks instanceof on every pass, so a view that is not a group skips the loop.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
