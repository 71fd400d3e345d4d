/*
 * Base screen that shows a static HTML page in a WebView; subclasses supply the page name and the
 * title resource. The page URL is built from a base URL resource, a language folder chosen from
 * the device locale, and the page name. On a certificate error a dialog is shown, and each of its
 * buttons and its cancel path cancel the load. The negative button also closes the screen.
 */
package com.priralin.activity;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;

import java.util.Locale;

public abstract class StaticContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_static);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The title resource comes from the subclass and is also shown in the custom header below.
        setTitle(getString(getTitleRes()));

        View navigationHeader = findViewById(R.id.lHeaderNavigation);
        // The header is optional in the layout; when it is absent, only the activity title is set.
        if(navigationHeader!=null){
            ((TextView)navigationHeader.findViewById(R.id.tvScreenTitle)).setText(getString(getTitleRes()));
            ImageView imgClose=navigationHeader.findViewById(R.id.ivNavClose);
            imgClose.setVisibility(View.VISIBLE);
            imgClose.setClickable(true);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        WebView wbContent = findViewById(R.id.wbContent);
        wbContent.setWebChromeClient(new WebChromeClient());

        wbContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StaticContentActivity.this);
                builder.setMessage(R.string.dialog_ssl_certificate_invalid);
                builder.setPositiveButton(R.string.alert_url_continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page is not loaded over a connection whose certificate failed.
                        handler.cancel();
                    }
                });
                // Dismissing the dialog with back or an outside tap also cancels the load, so that
                // path answers the handler too.
                builder.setOnCancelListener(dialog -> handler.cancel());
                builder.setNegativeButton(R.string.alert_url_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancels the load and then closes the screen.
                        handler.cancel();
                        StaticContentActivity.this.finish();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        WebSettings webSettings = wbContent.getSettings();
        // let's javascript
        webSettings.setJavaScriptEnabled(true);

        // let's utf-8
        webSettings.setDefaultTextEncodingName("utf-8");

        // Set only on API 16 and later, where these settings methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        wbContent.loadUrl(buildUrl());
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected boolean languageIsSpanish() {
        // Compares only the language code, so es-ES and es-MX both count as Spanish.
        return Locale.getDefault().getLanguage().equals("es");
    }

    protected String buildUrl() {
        // For example, base URL B, a Spanish locale and page name terms give B + es/terms.html;
        // any other language falls back to en.
        return getString(R.string.activity_static_base_url) + (languageIsSpanish() ? "es" : "en") + "/" + getStaticContentName() + ".html";
    }

    /**
     * Page file name without the .html suffix, which buildUrl appends.
     */
    protected abstract String getStaticContentName();
    /**
     * String resource used both for the window title and for the header text.
     */
    protected abstract int getTitleRes();
}
