/*
 * Shows one URL in a full-screen WebView built in code, with the window title from the TITLE extra
 * and the screen kept on. Title and URL come from the launching intent on first creation and from
 * the saved bundle after recreation, which onSaveInstanceState fills, so both survive rotation
 * while the page itself reloads. Links clicked inside stay in the same WebView. Certificate errors
 * show a dialog whose every button cancels the load, and the negative one also closes the
 * activity.
 */
package com.priralin.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class PriraLinWebActivity extends Activity {

    /**
     * Extra and bundle keys shared by the launching listener and the saved state.
     */
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";

    private String title = "";
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Saved state takes priority, so a recreated activity shows the same page even if the
        // intent extras are gone.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(TITLE);
            url = savedInstanceState.getString(URL);
        } else {
            title = getIntent().getStringExtra(TITLE);
            url = getIntent().getStringExtra(URL);
        }

        setTitle(title);
        // Set the main content layout of the Activity
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#fff3f3f3"));

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        WebView webView = new WebView(this);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                // Returning true after loading the URL itself keeps navigation in this WebView
                // instead of handing links to another app.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PriraLinWebActivity.this);
                builder.setMessage(R.string.dialog_ssl_certificate_invalid);
                builder.setPositiveButton(R.string.alert_url_continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page is not loaded over a connection whose certificate failed.
                        handler.cancel();
                    }
                });
                // Dismissing with back also cancels, so every way out of the dialog resolves the
                // handler.
                builder.setOnCancelListener(dialog -> handler.cancel());

                builder.setNegativeButton(R.string.alert_url_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        // Closing the activity returns the user to the screen that opened it.
                        finish();
                    }
                });

                builder.create().show();
            }
        });
        webView.clearCache(true);
        webView.clearHistory();
        // Enables JavaScript for every page loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        layout.addView(webView, params);

        setContentView(layout);
    }

    /**
     * Stores the fields under the same keys onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE, title);
        outState.putString(URL, url);
    }
}
