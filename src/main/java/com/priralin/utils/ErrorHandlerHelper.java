package com.priralin.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.priralin.R;
import com.priralin.sdk.COAError;

import java.lang.ref.WeakReference;

/**
 * Shows the engine's errors on the scan screen.
 */
public class ErrorHandlerHelper {

    /**
     * An experience that does not exist gets its own message; other errors show the engine's
     * description (a general message when it has none). When the experience was requested up
     * front (deep link, map), there is nothing to scan for: closing the dialog leaves the
     * screen. Nothing is shown once the activity is gone or finishing.
     */
    public static void handleError(WeakReference<Activity> activityReference, COAError error, final boolean experienceRequested) {
        final Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String message;
        if (error.getType() == COAError.Type.EXPERIENCE_NOT_FOUND) {
            message = activity.getString(R.string.sdkapi_error_experience_not_found);
        } else if (error.getDescription() != null && !error.getDescription().trim().isEmpty()) {
            message = error.getDescription();
        } else {
            message = activity.getString(R.string.sdkapi_error_generic);
        }

        new AlertDialog.Builder(activity, R.style.COAAlertDialogTheme)
                .setTitle(R.string.sdkapi_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (experienceRequested) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
