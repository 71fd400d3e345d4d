// Stand-in for the ARCore client library, which is not served here: availability and installation
// of the ARCore service app, answered from the PackageManager; an install goes through the store page.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    private static final String PACKAGE = "com.google.ar.core";
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED(true), SUPPORTED_NOT_INSTALLED(true), SUPPORTED_APK_TOO_OLD(true), UNSUPPORTED_DEVICE_NOT_CAPABLE(false);

        private final boolean supported;

        Availability(boolean supported) {
            this.supported = supported;
        }

        /** None of these answers is a check still under way. */
        public boolean isTransient() {
            return false;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    public enum InstallStatus {
        INSTALLED, INSTALL_REQUESTED
    }

    public enum InstallBehavior {
        REQUIRED
    }

    public enum UserMessageType {
        USER_ALREADY_INFORMED
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return isInstalled(context) ? Availability.SUPPORTED_INSTALLED : Availability.SUPPORTED_NOT_INSTALLED;
    }

    /**
     * userRequestedInstall false means the user was already sent to install and came back without it.
     * The install is always required and the user always already informed, so no dialog of its own shows.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall, InstallBehavior installBehavior, UserMessageType messageType) throws UnavailableUserDeclinedInstallationException {
        if (isInstalled(activity)) {
            return InstallStatus.INSTALLED;
        }
        if (!userRequestedInstall) {
            throw new UnavailableUserDeclinedInstallationException();
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
        return InstallStatus.INSTALL_REQUESTED;
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
