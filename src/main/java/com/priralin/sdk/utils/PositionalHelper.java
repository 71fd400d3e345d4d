package com.priralin.sdk.utils;

import android.os.Build;

public class PositionalHelper {
    /**
     * Positional (ground plane) tracking runs on the platform's AR service, which needs
     * Android 7.0 or later.
     */
    public static boolean vuforiaSupportsPositional() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
