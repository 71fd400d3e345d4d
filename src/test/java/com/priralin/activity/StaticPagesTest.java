package com.priralin.activity;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.priralin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: the legal page and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static String loadedUrl(LegalActivity legal) {
        return shadowOf((WebView) legal.findViewById(R.id.wbContent)).getLastLoadedUrl();
    }

    @Test
    public void legalPageLoadsTheLegalUrlWithItsTitleAndCloses() {
        Locale.setDefault(Locale.ENGLISH);
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(legal.getString(R.string.activity_tac_title), ((TextView) legal.findViewById(R.id.tvScreenTitle)).getText().toString());
        assertEquals(legal.getString(R.string.activity_tac_title), legal.getTitle().toString());
        assertEquals(String.format(legal.getString(R.string.activity_static_legal_url), "en/"), loadedUrl(legal));
        legal.findViewById(R.id.ivNavClose).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void spanishDeviceGetsTheSpanishLegalPage() {
        Locale.setDefault(new Locale("es", "MX"));
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(String.format(legal.getString(R.string.activity_static_legal_url), ""), loadedUrl(legal));
    }

    @Test
    public void historyScreenShowsItsLayout() {
        UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(history.getString(R.string.history_title), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
