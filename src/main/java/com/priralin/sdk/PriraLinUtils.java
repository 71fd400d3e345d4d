/*
 * Static entry points for SDK setup: bundled-resource initialization, a positional-tracking check,
 * and two ARCore flows that report through callbacks. Both ARCore methods query
 * ArCoreApk.checkAvailability and repost themselves every 200 ms on a new Handler while the answer
 * is transient, so results can arrive later and the calling thread needs a Looper for that retry.
 * checkARCoreSupported only classifies availability, while handleARCoreInstallIfNeeded goes on to
 * request installation when the device is supported.
 */
package com.priralin.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.priralin.sdk.utils.BundleResourcesHelper;
import com.priralin.sdk.utils.PositionalHelper;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * This utility class helps with initialization of project aspects, such as device compatibility.
 */
public class PriraLinUtils {
    private static final String SDK_VERSION = "4.0.8";

    /**
     * Initializes the bundled resources helper.
     */
    public static void initBundleData(Context context) {
        BundleResourcesHelper.init(context);
    }

    /**
     * Indicates whether positional tracking is supported on this device.
     */
    public static boolean deviceSupportsARCore() {
        return PositionalHelper.vuforiaSupportsPositional();
    }

    /**
     * Maps availability to one callback: installed gives supported(true), not installed or too old
     * gives supported(false), an incapable device gives notSupported, and any remaining
     * non-transient state gives error.
     */
    public static void checkARCoreSupported(Activity activity, ARCoreSupportedCallback callback) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);
        if (availability.isTransient()) {
            // Re-query every 200 ms while availability is being determined.
            new Handler().postDelayed(() -> checkARCoreSupported(activity, callback), 200);
        } else {
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    callback.supported(true);
                    break;

                case SUPPORTED_NOT_INSTALLED:
                case SUPPORTED_APK_TOO_OLD:
                    callback.supported(false);
                    break;

                case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                    callback.notSupported();
                    break;

                default:
                    callback.error();
                    break;
            }
        }
    }

    /**
     * The callback may be null; every notification is guarded. userRequestedInstall is passed
     * straight to requestInstall.
     */
    public static void handleARCoreInstallIfNeeded(Activity activity, boolean userRequestedInstall, ARCoreAvailabilityCallback callback) {
        try {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);
            if (availability.isTransient()) {
                // Re-query every 200 ms while availability is being determined.
                new Handler().postDelayed(() -> handleARCoreInstallIfNeeded(activity, userRequestedInstall, callback), 200);
                return;
            }

            if (availability.isSupported()) {

                // USER_ALREADY_INFORMED skips ARCore's own explanation screen. INSTALL_REQUESTED
                // means an install flow was started, so the final result needs a later call.
                switch (ArCoreApk.getInstance().requestInstall(activity, userRequestedInstall, ArCoreApk.InstallBehavior.REQUIRED, ArCoreApk.UserMessageType.USER_ALREADY_INFORMED)) {
                    case INSTALLED:
                        if (callback != null)
                            callback.installed();
                        break;

                    case INSTALL_REQUESTED:
                        if (callback != null)
                            callback.installRequested();
                        break;
                }
            } else {
                if (callback != null)
                    callback.error();
            }
        } catch (UnavailableUserDeclinedInstallationException e) {
            if (callback != null)
                callback.userDeclinesInstallation();

        } catch (Exception e) {
            if (callback != null)
                callback.error();
        }
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * supported(false) means the device is capable but the ARCore app is missing or too old.
     */
    public interface ARCoreSupportedCallback {
        void notSupported();

        void supported(boolean isInstalled);

        void error();
    }

    public interface ARCoreAvailabilityCallback {
        void installRequested();

        void installed();

        void userDeclinesInstallation();

        void error();
    }
}
