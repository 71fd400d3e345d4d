/*
 * Lets an editor log in, log out and switch draft mode, all through the session returned by
 * COASessionManager.getInstance. The screen has a loading panel, a login form and an options
 * panel. setup chooses between the form and the options from whether the session is authenticated.
 * Login checks that the password is not empty, then runs the session login in LoginTask on a
 * worker thread while the loading panel is shown. showLoadingView and hideLoadingView post their
 * view changes to the UI thread, and hideLoadingView always ends by running setup, so each change
 * of state is redrawn from the session.
 */
package com.priralin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.sdk.COASessionManager;

public class EditorSettingsActivity extends AppCompatActivity {

    private ImageView btnLogout;
    private View btnClose;
    private TextView txtOptionsTitle;
    private TextView txtOptionsDescription;

    private View loadingView;
    private View loginView;
    private View optionsView;

    private TextView txtEmail;
    private TextView txtPassword;

    /**
     * Points at whichever of the two draft images is visible at the moment; setDraftButtonState
     * reassigns it on every redraw.
     */
    private ImageView btnDraft;
    private ImageView imgUserStatus;

    /**
     * Tags set on the draft image: ON marks the image whose tap turns draft mode on, and OFF marks
     * the one that turns it off.
     */
    private final int DRAFT_BUTTON_ON_TAG = 0;
    private final int DRAFT_BUTTON_OFF_TAG = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_settings);

        btnClose = findViewById(R.id.settingsClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final View btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        btnLogout = findViewById(R.id.settingsLogout);
        // Stays hidden until setup finds an authenticated session.
        btnLogout.setVisibility(View.GONE);

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        loadingView = findViewById(R.id.lyLoading);
        loginView = findViewById(R.id.lyContentLogin);
        optionsView = findViewById(R.id.lyContentOptions);

        txtOptionsTitle = findViewById(R.id.txtOptionsTitle);
        txtOptionsDescription = findViewById(R.id.txtOptionsDescription);

        txtEmail = findViewById(R.id.txtEmail);
        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next from the email field moves focus to the password field; returning true
                // consumes every editor action, whatever its kind.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    txtPassword.requestFocus();
                }
                return true;
            }
        });

        txtPassword = findViewById(R.id.txtPassword);
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password field submits the form just as the login button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return true;
            }
        });

        imgUserStatus = findViewById(R.id.imgUserEditor);

        // Runs setup through hideLoadingView, so the first screen already reflects whether the
        // session is logged in.
        hideLoadingView();

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Shows exactly one of the two draft images. When draft mode is active the off image, tagged
     * OFF, is shown, so a tap turns it off; otherwise the on image, tagged ON, is shown. The click
     * handler reads the tag, redraws with the new state and passes that state to enableDraftMode.
     * Example: with draft mode active, a tap gives enableDraft false, shows the on image and
     * disables draft mode.
     */
    private void setDraftButtonState(boolean draftModeIsActive) {
        ImageView imgDraftOn = findViewById(R.id.imgDraftOn);
        ImageView imgDraftOff = findViewById(R.id.imgDraftOff);

        if (draftModeIsActive) {
            imgDraftOff.setVisibility(View.VISIBLE);
            imgDraftOn.setVisibility(View.GONE);

            btnDraft = imgDraftOff;
            btnDraft.setTag(DRAFT_BUTTON_OFF_TAG);
        } else {
            imgDraftOff.setVisibility(View.GONE);
            imgDraftOn.setVisibility(View.VISIBLE);

            btnDraft = imgDraftOn;
            btnDraft.setTag(DRAFT_BUTTON_ON_TAG);
        }

        btnDraft.setOnClickListener(new View.OnClickListener() {

            // Kept as a listener field rather than a local, so a tag matching neither constant
            // leaves its previous value, which starts as false.
            boolean enableDraft;

            @Override
            public void onClick(View v) {
                if ((int)v.getTag() == DRAFT_BUTTON_ON_TAG) {
                    enableDraft = true;
                }
                else if ((int)v.getTag() == DRAFT_BUTTON_OFF_TAG) {
                    enableDraft = false;
                }

                setDraftButtonState(enableDraft);
                enableDraftMode(enableDraft);
            }
        });
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; it hides both content panels,
     * the close button and both texts until hideLoadingView runs.
     */
    void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                loginView.setVisibility(View.GONE);
                optionsView.setVisibility(View.GONE);

                btnClose.setVisibility(View.GONE);
                txtOptionsTitle.setVisibility(View.GONE);
                txtOptionsDescription.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only hides the loading panel and brings back the close button; setup then decides whether
     * the login form or the options panel appears.
     */
    void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
                setup();
            }
        });

    }

    /**
     * When authenticated, shows logout, the logged-in title, a description offering the opposite
     * of the current draft mode, the draft button and the options panel. Otherwise shows the login
     * form with empty fields and the default texts.
     */
    private void setup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(COASessionManager.getInstance(EditorSettingsActivity.this).isAuthenticated()) {
                    loginView.setVisibility(View.GONE);

                    btnLogout.setVisibility(View.VISIBLE);

                    txtOptionsTitle.setText(getResources().getString(R.string.editor_settings_options_title_logged));
                    txtOptionsTitle.setVisibility(View.VISIBLE);

                    // Read from the session on each call rather than cached, so the description
                    // and the button follow the stored mode.
                    boolean isDraftModeEnabled  = COASessionManager.getInstance(EditorSettingsActivity.this).isDraftMode();

                    final String description = isDraftModeEnabled ? getResources().getString(R.string.editor_settings_options_desactivate_draft_description) :
                            getResources().getString(R.string.editor_settings_options_activate_draft_description);

                    txtOptionsDescription.setText(description);
                    txtOptionsDescription.setVisibility(View.VISIBLE);

                    setDraftButtonState(isDraftModeEnabled);

                    optionsView.setVisibility(View.VISIBLE);
                    imgUserStatus.setImageResource(R.drawable.user_editor_logo_on);
                }
                else {
                    txtOptionsTitle.setText(getResources().getString(R.string.editor_settings_options_title_default));
                    txtOptionsTitle.setVisibility(View.VISIBLE);
                    txtOptionsDescription.setText(getResources().getString(R.string.editor_settings_options_description));
                    txtOptionsDescription.setVisibility(View.VISIBLE);

                    btnLogout.setVisibility(View.GONE);

                    loginView.setVisibility(View.VISIBLE);
                    imgUserStatus.setImageResource(R.drawable.user_editor_logo);
                    optionsView.setVisibility(View.GONE);
                    // Because onPostExecute reaches setup through hideLoadingView, this also
                    // empties both fields after a failed login.
                    txtEmail.setText("");
                    txtPassword.setText("");
                }
            }
        });

    }

    /**
     * Called from the draft click handler on the UI thread, so both runOnUiThread calls run their
     * work at once and in order: the loading panel is shown, draft mode is stored, and the screen
     * is then redrawn by hideLoadingView and by setup.
     */
    private void enableDraftMode(final boolean enable) {
        showLoadingView();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                COASessionManager.getInstance(EditorSettingsActivity.this).enableDraftMode(enable);
                hideLoadingView();
                setup();
            }
        });
    }

    /**
     * Reads both fields by id and, when the password is empty, shows an error dialog and sends
     * nothing; the email is passed on unchecked.
     */
    private void login()  {
        dismissKeyboard();

        String email = ((EditText) findViewById(R.id.txtEmail)).getText().toString();
        String password = ((EditText) findViewById(R.id.txtPassword)).getText().toString();

        if (!validatePassword(password)) {
            return;
        }

        new LoginTask(email, password).execute();
    }

    /**
     * Logs out on the calling thread, then redraws, which brings back the login form with cleared
     * fields.
     */
    private void logout() {
        COASessionManager.getInstance(getApplicationContext()).logout();
        setup();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the blocking session login stays off the UI thread.
     */
    class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private String username;
        private String password;

        public LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingView();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The Boolean returned here is the isLogged value that onPostExecute receives.
            return COASessionManager.getInstance(getApplicationContext()).login(username, password);
        }

        @Override
        protected void onPostExecute(Boolean isLogged) {
            super.onPostExecute(isLogged);
            hideLoadingView();
            // Nothing is shown on success; hideLoadingView already switched to the options panel.
            // A screen destroyed meanwhile (rotated, for one) can show no dialog.
            if (!isLogged && !isDestroyed()) {
                showError(getString(R.string.editor_settings_error_login));
            }
        }
    }

    /**
     * Fails, after showing the matching error, for null or empty input or for any text that
     * Android's EMAIL_ADDRESS pattern does not fully match.
     */
    private boolean validateEmail(String email) {
        if (email == null || email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.editor_settings_error_invalid_email));
            return false;
        }
        return true;
    }

    /**
     * Fails with an error dialog only for null or empty input; any non-empty password passes,
     * since its length and content are not checked.
     */
    private boolean validatePassword(String password) {
        if (password == null || password.isEmpty()) {
            showError(getString(R.string.editor_settings_error_invalid_password));
            return false;
        }
        return true;
    }

    /**
     * Shows a titled dialog whose OK button only closes it.
     */
    private void showError(String error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_settings_error_title)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Hides the soft keyboard only while it is accepting text, using the window token of the view
     * that currently has focus.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
