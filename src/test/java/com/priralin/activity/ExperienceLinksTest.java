/*
 * Feeds the scan screen's onOpenUrl the links an experience can open, either as a plain URL in the
 * first argument or as a type, a value and a query-style parameter string, and checks the intent
 * the screen starts next. Setup gives the device a fixed secure ID, the telephony feature and the
 * call and contacts permissions before the screen is built. Further tests cover a wallpaper file,
 * post, like and follow types that start nothing, the start-experience scheme, and whether closing
 * onError's dialog finishes the screen.
 */
package com.priralin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.priralin.R;
import com.priralin.sdk.COAError;
import com.priralin.sdk.PriraLinWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the links an experience opens, as the engine hands them to the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceLinksTest {

    private ScanActivity scan;

    @Before
    public void openScanScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d41e6a7b8");
        // The telephony feature and the CALL_PHONE and WRITE_CONTACTS grants are in place before
        // setup; the call and contact cases below run with them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CONTACTS);
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
    }

    private Intent next() {
        // Each call takes one intent off Robolectric's queue of started activities, so the checks
        // consume intents in the order they were started, and null means nothing more was started.
        return shadowOf(scan).getNextStartedActivity();
    }

    /**
     * Links opened inside the app go to PriraLinWebActivity with the address in its URL extra;
     * this asserts that component and returns the extra.
     */
    private String nextBrowserUrl() {
        Intent web = next();
        assertEquals(PriraLinWebActivity.class.getName(), web.getComponent().getClassName());
        return web.getStringExtra("URL");
    }

    @Test
    public void plainAndTypedLinksReachTheirActions() {
        scan.onOpenUrl("https://example.com/menu", null, null, null, false);
        assertEquals("https://example.com/menu", nextBrowserUrl());

        // The browser=external parameter sends a plain ACTION_VIEW out of the app instead of using
        // the in-app browser.
        scan.onOpenUrl(null, "url", "https://example.com/shop", "browser=external", false);
        Intent external = next();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.com/shop", external.getDataString());

        // A call first asks for confirmation, and only the positive button starts ACTION_CALL with
        // the number as a tel: URI, "555123" becoming "tel:555123".
        scan.onOpenUrl(null, "call", "555123", null, false);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555123", call.getDataString());

        // The parameter string is form-decoded, so "text=See+you" becomes the sms_body "See you",
        // with the value as the address.
        scan.onOpenUrl(null, "sms", "555123", "text=See+you", false);
        Intent sms = next();
        assertEquals("555123", sms.getStringExtra("address"));
        assertEquals("See you", sms.getStringExtra("sms_body"));

        // The intent started for mailto wraps the mail intent in EXTRA_INTENT; subject comes from
        // the query and the percent-encoded body "Hi%20there" becomes the text "Hi there".
        scan.onOpenUrl("mailto:info@example.com?subject=Hello&body=Hi%20there", null, null, null, false);
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The WhatsApp scheme becomes an intent aimed at the com.whatsapp package carrying the
        // text parameter.
        scan.onOpenUrl("whatsapp://send?text=Look", null, null, null, false);
        Intent whatsapp = next();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("Look", whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        // The value is the first name, joined with lastName by one space: "Ada" and "Lovelace"
        // give "Ada Lovelace", and company becomes the insert's company field.
        scan.onOpenUrl(null, "contact", "Ada", "lastName=Lovelace&phone=555123&company=Engines", false);
        Intent contact = next();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Ada Lovelace", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Engines", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

        // An app-store value is a package name turned into a market details URI.
        scan.onOpenUrl(null, "appstore", "com.example.game", null, false);
        assertEquals("market://details?id=com.example.game", next().getDataString());

        scan.onOpenUrl(null, "facebook", "priralin", null, false);
        assertEquals("https://www.facebook.com/priralin", nextBrowserUrl());
        assertNull(next());
    }

    @Test
    public void wallpaperFileOpensTheShareScreenAndPostingStaysDisabled() {
        // A file path under /uploads/targets is mapped into the app's files directory,
        // "/uploads/targets/a/b.jpg" becoming filesDir + "/a/b.jpg", and the wallpaper type sets
        // the share screen's button action.
        scan.onOpenUrl(null, "file", "/uploads/targets/a/b.jpg", "type=wallpaper", false);
        Intent share = next();
        assertEquals(ShareScreenshotActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(scan.getFilesDir().getAbsolutePath() + "/a/b.jpg", share.getStringExtra("SHARE_IMAGE_URL"));
        assertEquals(ShareScreenshotActivity.SHARE_BUTTON_ACTION_WALLPAPER, share.getStringExtra("SHARE_BUTTON_ACTION"));

        // Post, like and follow types start no activity and show no dialog, as the two null checks
        // below confirm.
        scan.onOpenUrl(null, "facebook_post", "https://example.com", "text=Look", false);
        scan.onOpenUrl(null, "twitter_post", "Look", "hashtags=ar", false);
        scan.onOpenUrl(null, "facebook_like", "priralin", null, false);
        scan.onOpenUrl(null, "twitter_follow", "priralin", null, false);
        assertNull(next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startExperienceSchemeMakesThatTheRequestedExperience() {
        scan.onOpenUrl("start-experience://5be4509d", null, null, null, false);
        // the engine leaves scanning for the requested experience: only the close cross shows
        scan.onScanningModeDisabled();
        // One second of simulated time lets delayed UI updates run before the visibility of the
        // close cross and the back arrow is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.imgCloseExperience).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.imgBack).getVisibility());

        // a requested experience that does not exist: closing the message leaves the scan screen
        scan.onError(new COAError(1, "not found"));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(scan.getString(R.string.sdkapi_error_experience_not_found),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanningErrorShowsTheEngineDescriptionAndStays() {
        // The engine's own description is shown word for word, and with no requested experience
        // dismissing it leaves the scan screen open.
        scan.onError(new COAError(7, "Target database unavailable"));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Target database unavailable", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        shadowOf(getMainLooper()).idle();
        assertFalse(scan.isFinishing());
    }
}
