package com.priralin.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Holds the app id and key that the engine's configure checks. They come from the application's
 * manifest meta-data; a missing entry gives an empty string, which the engine refuses.
 */
public class LicenseHelper {
    private static final String META_APP_ID = "com.priralin.sdk.APP_ID";
    private static final String META_APP_KEY = "com.priralin.sdk.APP_KEY";
    private static String appId = "";
    private static String appKey = "";

    public static void loadDataFromManifest(Activity activity) {
        Bundle metaData = null;
        try {
            metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appId = readValue(metaData, META_APP_ID);
        appKey = readValue(metaData, META_APP_KEY);
    }

    /**
     * A numeric manifest value arrives as a number, so any value is read as text.
     */
    private static String readValue(Bundle metaData, String name) {
        Object value = metaData != null ? metaData.get(name) : null;
        return value != null ? value.toString() : "";
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }
}
