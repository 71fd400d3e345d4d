/*
 * Builds the legal page and the history screen with Robolectric. The tests check their titles, the
 * URL the WebView loads for the default locale, how the certificate-error dialog answers, and the
 * close button. Tests that change the default locale have it restored afterwards to the value
 * captured when the instance was created.
 */
package com.priralin.activity;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priralin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: the legal page and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {
    /**
     * Captured at construction, before any test changes the locale, so restoreLocale puts back the
     * JVM's original default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The shadow WebView records the last URL passed to it, so no page is actually fetched.
     */
    private static String loadedUrl(LegalActivity legal) {
        return shadowOf((WebView) legal.findViewById(R.id.wbContent)).getLastLoadedUrl();
    }

    @Test
    public void legalPageLoadsTheLegalUrlWithItsTitleAndCloses() {
        Locale.setDefault(Locale.ENGLISH);
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(legal.getString(R.string.activity_tac_title), ((TextView) legal.findViewById(R.id.tvScreenTitle)).getText().toString());
        assertEquals(legal.getString(R.string.activity_tac_title), legal.getTitle().toString());
        // With an English locale, the URL template is filled with "en/".
        assertEquals(String.format(legal.getString(R.string.activity_static_legal_url), "en/"), loadedUrl(legal));

        // continuing past a certificate error still loads nothing over that connection
        String[] answer = new String[1];
        WebView page = legal.findViewById(R.id.wbContent);
        // The handler records which of proceed or cancel the page calls. The error argument is
        // null because only the handler's answer is checked.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog click posted. Even the positive button must end in
        // cancel, and the page must stay open.
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);
        assertFalse(legal.isFinishing());

        legal.findViewById(R.id.ivNavClose).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void spanishDeviceGetsTheSpanishLegalPage() {
        // A Spanish locale with an MX region fills the same template with an empty segment instead
        // of "en/".
        Locale.setDefault(new Locale("es", "MX"));
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(String.format(legal.getString(R.string.activity_static_legal_url), ""), loadedUrl(legal));
    }

    @Test
    public void historyScreenShowsItsLayout() {
        UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class).setup().get();
        // The first child of the content frame is the inflated layout root, and its first child
        // must be the title text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(history.getString(R.string.history_title), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
