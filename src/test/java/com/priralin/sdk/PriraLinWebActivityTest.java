/*
 * Drives the in-app browser activity under Robolectric. Each test opens it with title and URL
 * extras, finds its WebView, and feeds the WebView's client an untrusted-certificate SSL error
 * through a handler that records which method was called. The test then presses one of the
 * dialog's buttons. Both buttons are expected to end in cancel on the handler. Only the negative
 * button finishes the activity.
 */
package com.priralin.sdk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the internal browser shows its title in a title bar and loads the URL it is given; an SSL error loads nothing past it, whether the user continues or leaves. */
@RunWith(RobolectricTestRunner.class)
public class PriraLinWebActivityTest {
    /**
     * A one-element array lets the anonymous handler below record a result: the reference is
     * final, but its slot can still be written from inside the anonymous class.
     */
    private final String[] answer = new String[1];
    /**
     * proceed would write "proceed". The tests assert "cancel" after either button, which shows
     * the activity never lets the load continue past the error.
     */
    private final SslErrorHandler handler = new SslErrorHandler() {
        @Override
        public void proceed() {
            answer[0] = "proceed";
        }

        @Override
        public void cancel() {
            answer[0] = "cancel";
        }
    };

    private PriraLinWebActivity open() {
        Intent intent = new Intent().putExtra(PriraLinWebActivity.TITLE, "Offers").putExtra(PriraLinWebActivity.URL, "https://shop.example/offers");
        return Robolectric.buildActivity(PriraLinWebActivity.class, intent).setup().get();
    }

    private AlertDialog sslError(PriraLinWebActivity browser) {
        // Walks from the content frame to its first child and then to that child's first child.
        // The cast only holds while the activity's layout keeps the WebView at that depth.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://shop.example/offers", shadow.getLastLoadedUrl());
        // Calls the client's onReceivedSslError directly, with SSL_UNTRUSTED and a null
        // certificate, in the way the WebView would report a failed certificate for the loaded
        // URL.
        shadow.getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://shop.example/offers"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the dialog's standard message view to check it shows the invalid-certificate
        // string resource.
        assertEquals(browser.getString(R.string.dialog_ssl_certificate_invalid), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void loadsTheUrlWithItsTitleAndContinuingPastAnSslErrorLoadsNothing() {
        PriraLinWebActivity browser = open();
        assertTrue(browser.getActionBar().isShowing());
        assertEquals("Offers", browser.getActionBar().getTitle().toString());
        AlertDialog dialog = sslError(browser);
        assertEquals(browser.getString(R.string.alert_url_continue_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so the looper is idled before the
        // handler's answer and the finishing state are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);
        // The positive button, labelled continue, cancels the load but leaves the browser open.
        assertFalse(browser.isFinishing());
    }

    @Test
    public void leavingAfterAnSslErrorClosesTheBrowser() {
        PriraLinWebActivity browser = open();
        sslError(browser).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);
        assertTrue(browser.isFinishing());
    }
}
