/*
 * Tests the editor settings screen against a local sign-in stub that starts before each test with
 * one account; the stub's login URL goes into the default shared preferences under
 * editor_login_url, so the screen signs in against it. Each login types the form, taps the button
 * and pumps the main looper until the loading layout hides, then the test checks the dialog
 * message, the stub's request count and which layouts are shown. The cases are an empty, a wrong
 * and a right password, draft mode as seen by a new settings screen and by the scan screen,
 * logout, a result that arrives after the screen was recreated, and an unreachable service.
 */
package com.priralin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priralin.R;
import com.priralin.sdk.COASessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.signin.SignInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorSettingsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SignInServer server;

    @Before
    public void startSignInService() throws Exception {
        // The account file holds one email:password line and lives in the rule's temporary folder,
        // so it is removed after each test.
        File accounts = folder.newFile("accounts.txt");
        Files.write(accounts.toPath(), "editor@example.com:s3cret\n".getBytes(StandardCharsets.UTF_8));
        // The login URL is read back from the running stub, so the preference points at whatever
        // address it is actually listening on.
        server = SignInServer.start(accounts, 0);
        // commit writes synchronously, unlike apply, so the URL is stored before the activity
        // built in the test reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("editor_login_url", server.getLoginUrl()).commit();
    }

    @After
    public void stopSignInService() {
        // Running in @After stops the stub even when an assertion failed; the unreachable-service
        // test has already stopped it once.
        server.stop();
    }

    private static Activity open() {
        return Robolectric.buildActivity(EditorSettingsActivity.class).setup().get();
    }

    /** Types the form, taps login and waits (bounded) for the background sign-in to come back. */
    private static void login(Activity activity, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.txtEmail)).setText("editor@example.com");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        // The sign-in runs off the main thread and its result only reaches the views when the main
        // looper is idled again, hence the idle here and in the loop.
        activity.findViewById(R.id.btnLogin).performClick();
        shadowOf(getMainLooper()).idle();
        // Polls at most 400 times with 25 ms sleeps, about 10 seconds, before the final assertion
        // fails the test if loading is still showing.
        for (int i = 0; i < 400 && shown(activity, R.id.lyLoading); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(shown(activity, R.id.lyLoading));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the latest dialog's standard message view and dismisses the dialog, so it does not
     * stay over the screen for the next step.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    @Test
    public void editorSignsInTogglesDraftModeAndSignsOut() throws Exception {
        Activity activity = open();
        assertTrue(shown(activity, R.id.lyContentLogin));

        // An empty password is rejected on the device: the invalid-password message shows and the
        // stub receives no request.
        login(activity, "");
        assertEquals(activity.getString(R.string.editor_settings_error_invalid_password), latestDialogMessage());
        assertEquals(0, server.getRequestCount());

        // A wrong password does reach the stub, which is why the count is now 1, and the generic
        // login error is shown while the form stays.
        login(activity, "wrong");
        assertEquals(activity.getString(R.string.editor_settings_error_login), latestDialogMessage());
        assertEquals(1, server.getRequestCount());
        assertTrue(shown(activity, R.id.lyContentLogin));

        login(activity, "s3cret");
        assertTrue(shown(activity, R.id.lyContentOptions));
        assertFalse(shown(activity, R.id.lyContentLogin));
        assertTrue(shown(activity, R.id.settingsLogout));
        assertTrue(shown(activity, R.id.imgDraftOn));

        // Tapping the draft-on icon stores draft mode in the session singleton and swaps the icon
        // for its off counterpart.
        activity.findViewById(R.id.imgDraftOn).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(COASessionManager.getInstance(activity).isDraftMode());
        assertTrue(shown(activity, R.id.imgDraftOff));
        // A fixed secure ANDROID_ID is set before the scan screen is built, as the scan-screen
        // tests also do; that screen then shows its draft-mode marker.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d41e6a7b8");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(shown(scan, R.id.imgDraftMode));

        // the session and its draft mode are there for a new screen
        Activity again = open();
        // A fresh settings screen opens straight on the options, so the session from the earlier
        // login outlives the first activity.
        assertTrue(shown(again, R.id.lyContentOptions));
        again.findViewById(R.id.imgDraftOff).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(COASessionManager.getInstance(again).isDraftMode());
        assertTrue(shown(again, R.id.imgDraftOn));

        // Logout brings back the login form with an empty email field and leaves the session
        // unauthenticated.
        again.findViewById(R.id.settingsLogout).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(again, R.id.lyContentLogin));
        assertFalse(shown(again, R.id.lyContentOptions));
        assertEquals("", ((TextView) again.findViewById(R.id.txtEmail)).getText().toString());
        assertFalse(COASessionManager.getInstance(again).isAuthenticated());
    }

    @Test
    public void aLoginThatFailsAfterTheScreenRotatedShowsNoDialogOnTheOldScreen() throws Exception {
        ActivityController<EditorSettingsActivity> controller = Robolectric.buildActivity(EditorSettingsActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.txtEmail)).setText("editor@example.com");
        ((EditText) controller.get().findViewById(R.id.txtPassword)).setText("wrong");
        controller.get().findViewById(R.id.btnLogin).performClick();
        // recreate destroys the instance that started the sign-in while the request may still be
        // running, so its wrong-password result comes back after that screen is gone.
        controller.recreate();
        // the sign-in runs on the serial executor: once this runs after it, its result is posted
        CountDownLatch signedIn = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countdown can only
        // run after the sign-in task has finished; the 10 second wait keeps the test bounded.
        AsyncTask.SERIAL_EXECUTOR.execute(signedIn::countDown);
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, server.getRequestCount());
        // One request was made, yet no dialog was shown on either the old or the recreated screen.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableSignInServiceIsALoginError() throws Exception {
        // With the stub stopped before the screen opens, the sign-in cannot connect, and the test
        // expects the same login error as a wrong password and no authenticated session.
        server.stop();
        Activity activity = open();
        login(activity, "s3cret");
        assertEquals(activity.getString(R.string.editor_settings_error_login), latestDialogMessage());
        assertTrue(shown(activity, R.id.lyContentLogin));
        assertFalse(COASessionManager.getInstance(activity).isAuthenticated());
    }
}
