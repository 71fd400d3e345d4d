package com.priralin.sdk.base;

/**
 * SDK logging: both levels go to the platform log under one tag.
 */
public class Log {
    private static final String TAG = "PriraLinSDK";

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    /**
     * SDK milestones, such as the end of loading.
     */
    public static void sdk(String message) {
        android.util.Log.i(TAG, message);
    }
}
