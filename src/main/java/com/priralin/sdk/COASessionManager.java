package com.priralin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The editor's session: signs in to the editor sign-in service and keeps the token and the draft
 * mode in shared preferences, so the session outlives the process.
 * <p>
 * The service address is the default shared preference "editor_login_url" when set, else the
 * manifest meta-data "com.priralin.sdk.EDITOR_LOGIN_URL". Sign-in posts the JSON
 * {"email": ..., "password": ...}; an answer 200 with {"token": ...} signs in, any other answer
 * (or no answer) is a refusal.
 */
public class COASessionManager {

    private static final String PREFS_SESSION = "COA_EDITOR_SESSION";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DRAFT_MODE = "draftMode";
    private static final String PREF_LOGIN_URL = "editor_login_url";
    private static final String META_LOGIN_URL = "com.priralin.sdk.EDITOR_LOGIN_URL";
    private static final int TIMEOUT_MS = 15000;

    private static COASessionManager instance;

    private Context context;

    private COASessionManager(Context context) {
        this.context = context;
    }

    /**
     * Nothing is cached but the application context: every answer is read from the preferences.
     */
    public static synchronized COASessionManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new COASessionManager(appContext);
        }
        return instance;
    }

    /**
     * Blocking network call: run it off the UI thread. Returns true when the service accepted the
     * e-mail and password; the token is then stored and draft mode starts off.
     */
    public Boolean login(String email, String password) {
        String loginUrl = getLoginUrl();
        if (loginUrl == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);

            connection = (HttpURLConnection) new URL(loginUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            String token = new JSONObject(readAll(connection.getInputStream())).optString("token", "");
            if (token.isEmpty()) {
                return false;
            }
            getPreferences().edit().putString(KEY_TOKEN, token).putBoolean(KEY_DRAFT_MODE, false).apply();
            return true;
        } catch (IOException | JSONException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void logout() {
        getPreferences().edit().remove(KEY_TOKEN).remove(KEY_DRAFT_MODE).apply();
    }

    public boolean isAuthenticated() {
        return getAuthenticationToken() != null;
    }

    /**
     * Null when signed out.
     */
    public String getAuthenticationToken() {
        return getPreferences().getString(KEY_TOKEN, null);
    }

    /**
     * Draft mode is only on for a signed-in editor.
     */
    public boolean isDraftMode() {
        return isAuthenticated() && getPreferences().getBoolean(KEY_DRAFT_MODE, false);
    }

    public void enableDraftMode(boolean enable) {
        getPreferences().edit().putBoolean(KEY_DRAFT_MODE, enable).apply();
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
    }

    private String getLoginUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(this.context).getString(PREF_LOGIN_URL, null);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        try {
            Bundle metaData = this.context.getPackageManager()
                    .getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(META_LOGIN_URL) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
