package com.priralin.sdk.utils;

import android.util.Pair;

import java.util.ArrayList;

/**
 * Bundle experiences waiting to be installed once the engine has loaded: each entry is the
 * bundle file path and whether it replaces the current experience.
 */
public class PendingExperienceInstallHelper {
    private static final ArrayList<Pair<String, Boolean>> pending = new ArrayList<>();

    /**
     * A path already waiting is not added twice.
     */
    public static synchronized void addPendingExperienceInstall(String path, boolean replaceCurrent) {
        for (Pair<String, Boolean> pair : pending) {
            if (pair.first.equals(path)) {
                return;
            }
        }
        pending.add(new Pair<>(path, replaceCurrent));
    }

    /**
     * Returns a copy, so the caller can walk it while others add.
     */
    public static synchronized ArrayList<Pair<String, Boolean>> getPendingBundleExperienceInstall() {
        return new ArrayList<>(pending);
    }

    public static synchronized void clearPendingExperienceInstall() {
        pending.clear();
    }
}
