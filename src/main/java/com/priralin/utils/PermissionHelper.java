/*
 * Checks camera and fine-location runtime permissions, requests them with fixed request codes, and
 * after a denial chooses a follow-up dialog. Each permission has a flag in private
 * SharedPreferences that records that a denial was already handled once. Together with the
 * platform's rationale flag, this separates three cases: a first denial shows nothing, a later
 * normal denial offers a retry, and a permanent denial sends the user to app settings. Callers
 * check first, then request, then pass the request code from the permission result to
 * notifyUserMustGrantPermissionsFromSettingsIfNeeded.
 */
package com.priralin.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priralin.R;

public class PermissionHelper {
    /**
     * Name of the preferences file that both notify methods read and write.
     */
    private static final String USER_PERM_PREF = "com.priralin.user.permission";
    //permissions are explained to the user by a dialog.
    private static final boolean EXPLAIN_PERMISSIONS = true;
    /**
     * These codes come back in the activity's permission result, and the switch in
     * notifyUserMustGrantPermissionsFromSettingsIfNeeded depends on them matching.
     */
    public static final int PRIRALIN_PERMISSION_CAMERA_REQUEST = 100;
    public static final int PRIRALIN_PERMISSION_LOCATION_REQUEST = 101;

    private static final String ALL[] = { Manifest.permission.CAMERA, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE };

    /**
     * Two outcomes for a caller that wants to be told the result of a request.
     */
    public interface OnPermissionRequested {
        public void onPermissionGranted();
        public void onPermissionDenied();
    }

    public static boolean needsToRequestCameraPermissions(Activity activity) {
        // Below API 23 permissions are granted at install time, so no request is ever needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions not available before 6.0
            return false;
        }
        // Check if we have permission
        boolean hasCameraPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
        return !hasCameraPermission;
    }

    public static boolean needsToRequestLocationPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions not available before 6.0
            return false;
        }
        // Check if we have permission
        boolean hasLocationPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        return !hasLocationPermission;
    }

    public static void requestCameraPermission(Activity activity) {
        // Here we are dealing only with one permission.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA}, PRIRALIN_PERMISSION_CAMERA_REQUEST);
    }

    public static void requestLocationPermission(Activity activity) {
        // Here we are dealing only with one permission.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PRIRALIN_PERMISSION_LOCATION_REQUEST);
    }

    public static void notifyUserMustGrantPermissionsFromSettingsIfNeeded(Activity activity, int requestType) {
        // No dialog is shown below API 23, matching the needsToRequest checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Any code other than the two known ones is ignored.
        switch (requestType) {
            case PRIRALIN_PERMISSION_CAMERA_REQUEST:
                notifyForCameraPermissions(activity);
                break;
            case PRIRALIN_PERMISSION_LOCATION_REQUEST:
                notifyForLocationPermissions(activity);
                break;

        }

    }

    public static boolean shouldShowCameraRequestPermissionRationale(Activity activity)
    {
        // True after the user has denied once without choosing not to be asked again; false both
        // before any denial and after a permanent one.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA);
    }

    public static boolean shouldShowLocationRequestPermissionRationale(Activity activity)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * On the first call after a denial the stored flag is false, so it is set and no dialog
     * appears. On a later call, a true rationale gives the retry dialog, which requests again, and
     * a false rationale gives the settings dialog.
     */
    private static void notifyForCameraPermissions(final Activity activity)
    {
        //read permissions from Shared Preferences
        SharedPreferences permInfo = activity.getSharedPreferences(USER_PERM_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = permInfo.edit();

        final boolean userCheckStopAsking;


        // The flag is read before it is written, so this call still acts on the value from earlier
        // calls.
        final boolean cameraPermissionWasRejectedAtLeastOnce = permInfo.getBoolean("cameraPermissionWasRejectedAtLeastOnce", false);
        if (!cameraPermissionWasRejectedAtLeastOnce) {
            //note this in permission
            prefEditor.putBoolean("cameraPermissionWasRejectedAtLeastOnce", true);
            // apply writes in the background, which is enough because this call has already read
            // the old value.
            prefEditor.apply();
        }

        if ((!shouldShowCameraRequestPermissionRationale(activity)) && (cameraPermissionWasRejectedAtLeastOnce)) {
            //User rejected for "Never Ask Again".
            userCheckStopAsking = true;
        } else {
            userCheckStopAsking = false;
        }

        // userCheckStopAsking can only be true when the flag was already set, so the dialog
        // appears exactly when an earlier call recorded a denial.
        if (userCheckStopAsking || cameraPermissionWasRejectedAtLeastOnce) {
            final String explainText = activity.getString(userCheckStopAsking ? R.string.camera_permissions_explained_stop_ask : R.string.camera_permissions_explained);
            final String buttonText = activity.getString(userCheckStopAsking ? R.string.permissions_settings : R.string.permissions_retry);
            showMessage(activity, activity.getString(R.string.permissions_needed_title),
                    explainText, buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The final local chosen above decides, when the button is tapped,
                            // between asking again and opening settings.
                            if (!userCheckStopAsking) {
                                requestCameraPermission(activity);
                            } else {
                                //Open settings
                                openApplicationSettings(activity);
                            }
                        }
                    }, true);
        }
    }

    /**
     * Same flow as the camera version, with its own preference key, strings and request.
     */
    private static void notifyForLocationPermissions(final Activity activity)
    {
        //read permissions from Shared Preferences
        SharedPreferences permInfo = activity.getSharedPreferences(USER_PERM_PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = permInfo.edit();

        final boolean userCheckStopAsking;
        // Read before the write below, so the first denial after install shows no dialog.
        final boolean locationPermissionWasRejectedAtLeastOnce = permInfo.getBoolean("locationPermissionWasRejectedAtLeastOnce", false);
        if (!locationPermissionWasRejectedAtLeastOnce) {
            //note this in permission
            prefEditor.putBoolean("locationPermissionWasRejectedAtLeastOnce", true);
            prefEditor.apply();
        }

        if ((!shouldShowLocationRequestPermissionRationale(activity)) && (locationPermissionWasRejectedAtLeastOnce)) {
            //User rejected for "Never Ask Again".
            userCheckStopAsking = true;
        } else {
            userCheckStopAsking = false;
        }

        if (userCheckStopAsking || locationPermissionWasRejectedAtLeastOnce) {
            final String explainText = activity.getString(userCheckStopAsking ? R.string.location_permissions_explained_stop_ask : R.string.location_permissions_explained);
            final String buttonText = activity.getString(userCheckStopAsking ? R.string.permissions_settings : R.string.permissions_retry);
            showMessage(activity, activity.getString(R.string.permissions_needed_title),
                    explainText, buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!userCheckStopAsking) {
                                requestLocationPermission(activity);
                            } else {
                                //Open settings
                                openApplicationSettings(activity);
                            }
                        }
                    }, true);
        }
    }

    public static void openApplicationSettings(Activity activity)
    {
        // Opens the system details page for this package, where the user can grant the permission
        // by hand.
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.fromParts("package",
                activity.getPackageName(), null));
        activity.startActivity(appSettingsIntent);
    }

    /**
     * Builds a dialog with a single positive button, styled with AlertDialogCustom; cancelEnabled
     * controls whether back or an outside tap can dismiss it without running the callback.
     */
    public static void showMessage(Context context, String title, String message,
                                   String buttonText, DialogInterface.OnClickListener callback, boolean cancelEnabled) {

        AlertDialog.Builder builder  = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancelEnabled)
                .setPositiveButton(buttonText, callback);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

}
