/*
 * Connects an Android activity to a native AR engine. The constructor collects device, app and
 * camera facts and passes them to the native setup, and public native methods then drive the
 * engine. Callback methods turn string arguments into typed calls on a single Observer. The
 * experience lifecycle callbacks also start and stop an OrientationHelper, which receives this
 * object as its OrientationSensorInterface, so motion matrices go straight back to native code.
 * User preferences live in one private SharedPreferences file, and video frames are resized
 * through a VideoFrameUtils built on first use.
 */
package com.priralin.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraX;

import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.sensors.OrientationHelper;
import com.priralin.sdk.sensors.OrientationSensorInterface;
import com.priralin.sdk.utils.VideoFrameUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * The MirageSimulation class represents the <em>Real-World Viewer</em>.
 * You can use this class to control <em>Real-World Viewer</em>, play experiences but also to receive events from the native SDK.
 */
public class MirageSimulation implements OrientationSensorInterface {
    /**
     * Name of the one SharedPreferences file used by setUserPreference, getUserPreference and
     * removeUserPreference; renaming it would leave values stored under the old name unreachable.
     */
    private static final String PREFS_CUSTOM_EXPERIENCE_DATA = "com.priralin.preferences.custom-experience-data";

    /**
     * Assigned inside the runnable the constructor posts to the UI thread, not directly in the
     * constructor; experienceDetected, the stop/pause/resume callbacks and destroy all dereference
     * it.
     */
    private OrientationHelper orientationHelper;

    private Context context;

    private Observer observer;

    private String assetsDir;
    private String documentsDir;

    /**
     * Set true by experienceStarted and experienceResumed and false by experienceStopped and
     * experiencePaused, each time after the observer is notified, so an observer that queries
     * experienceIsRunning() inside that callback still sees the previous value.
     */
    private boolean experienceIsRunning;

    /**
     * Built on the first resizeVideoFrame call and kept for the life of this object.
     */
    private VideoFrameUtils videoFrameUtil = null;

    /**
     * Observer interface
     */
    public interface Observer {
        void onGroundPlaneLost();
        void onGroundPlaneFound();
        void onAnchorPointCreated();
        /**
         * inView is true only when the string handed to experienceSourceChanged reads "true",
         * ignoring case and surrounding spaces.
         */
        void onExperienceSourceChanged(boolean inView);
        void onExperienceDetected(String experienceId);
        void onExperienceStarted(COAExperienceInfo info, boolean insideView);
        void onExperienceStopped();
        void onExperiencePaused();
        void onExperienceResumed();
        /**
         * The one-argument openUrl passes null for type, typeRef and typeArgs and false for
         * waitForAppError.
         */
        void onOpenUrl(String url, String type, String typeRef, String typeArgs, boolean waitForAppError);
        void onError(int errorId, String description);
        void onInputTextRequsted(long fieldId);
        void onTrackableFound();
        void onTrackableLost();
        void onNativeCameraInit();
        void onNativeCameraDeinit();
        void onCameraInitialized();
        void customEventEmitted(String eventName, String eventDescription);

    }

    /**
     * Public constructor.
     */
    public MirageSimulation(Context context, Observer observer, AssetManager assetManager, String apkName, String assetsDir, String documentsDir) {
        // Keep reference to Context instance
        this.context = context;
        this.observer = observer;
        this.assetsDir = assetsDir;
        this.documentsDir = documentsDir;
        this.experienceIsRunning = false;

        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                orientationHelper = new OrientationHelper(context, MirageSimulation.this);
            }
        });

        // Extract application version
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        // Default app version, used only when getPackageInfo throws NameNotFoundException for
        // apkName.
        String versionName = "4.1.0-base";
        try {
            packageInfo = packageManager.getPackageInfo(apkName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Stays false when CameraX cannot report camera info, so setup is then told no front
        // camera exists.
        boolean isFrontCameraAvailable = false;
        try {
            isFrontCameraAvailable = CameraX.hasCameraWithLensFacing(CameraX.LensFacing.FRONT);
        } catch (CameraInfoUnavailableException e) {
            e.printStackTrace();
        }

        // Setup Mirage
        this.setup(assetManager, assetsDir, documentsDir, this.getDeviceUUID(), apkName, Build.VERSION.RELEASE, versionName, isFrontCameraAvailable);
    }

    /**
     * Stops the orientation helper.
     */
    public void destroy() {
        // Only stops orientation tracking; no native method is called, so the engine keeps its own
        // state until stop or removeInstance is called separately.
        orientationHelper.stop();
    }

    /**
     * Returns internal OrientationHelper instance.
     */
    OrientationHelper getOrientationHelper() {
        return orientationHelper;
    }

    /**
     * Returns unique Device UUID.
     */
    private String getDeviceUUID() {
        UUID u;
        // The ANDROID_ID string is the preferred seed for the device UUID.
        String androidID = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            if (!"9774d56d682e549c".equals(androidID)) { // Fall back to the device id for this known invalid ANDROID_ID value
                // nameUUIDFromBytes builds a name-based MD5 (version 3) UUID, so the same
                // ANDROID_ID gives the same string on every call and every launch.
                u = UUID.nameUUIDFromBytes(androidID.getBytes("utf8"));
            } else {
                final String deviceId = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                // Without a device id a random UUID is returned, and it differs on every call and
                // launch.
                u = (deviceId != null) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
            }
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding is unavailable the result is also random rather than stable.
            u = UUID.randomUUID();
        }

        return u.toString();
    }

    /**
     * Returns Context instance.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Returns true when currently playing experience.
     */
    public boolean experienceIsRunning() {
        return this.experienceIsRunning;
    }

    /**
     * Call mirage's observer callback.
     */
    private void cameraInitialized() {
        this.observer.onCameraInitialized();
    }

    /**
     * Call mirage's observer callback.
     */
    private void customEventEmitted(String eventName, String eventDescription) {
        this.observer.customEventEmitted(eventName, eventDescription);
    }

    /**
     * Call mirage's observer callback.
     */
    private void groundPlaneLost() {
        this.observer.onGroundPlaneLost();
    }

    /**
     * Call mirage's observer callback.
     */
    private void groundPlaneFound() {
        this.observer.onGroundPlaneFound();
    }

    /**
     * Call mirage's observer callback.
     */
    private void anchorPointCreated() {
        this.observer.onAnchorPointCreated();
    }

    /**
     * Call mirage's observer callback.
     */
    private void trackableLost() {
        this.observer.onTrackableLost();
    }

    /**
     * Call mirage's observer callback.
     */
    private void trackableFound() {
        this.observer.onTrackableFound();
    }

    /**
     * Call mirage's observer callback.
     */
    private void experienceSourceChanged(String inViewString) {
        // Flag parsing: "TRUE" or " true " gives true; "1", "yes" or "" gives false.
        this.observer.onExperienceSourceChanged(inViewString.toLowerCase().trim().equals("true"));
    }

    /**
     * Start orientation tracking and call mirage's observer callback.
     */
    private void experienceDetected(String experienceId) {
        // Tracking starts at detection, before any experience has started, so motion matrices
        // reach the engine from that point on.
        this.orientationHelper.start();
        this.observer.onExperienceDetected(experienceId);
    }

    /**
     * Create experience info instance and call mirage's observer callback.
     */
    private void experienceStarted(String id, String name, String title, String subtitle, String thumbnailUrl, String designedForFrontCamera, String isDraft, String type, String insideViewString) {
        COAExperienceInfo experienceInfo = new COAExperienceInfo();
        experienceInfo.id = id;
        experienceInfo.name = name;
        experienceInfo.title = title;
        experienceInfo.subtitle = subtitle;
        experienceInfo.thumbnailUrl = thumbnailUrl;
        // Same rule as the other string flags: only a trimmed, case-insensitive "true" counts, so
        // "1" gives false.
        experienceInfo.designedForFrontCamera = designedForFrontCamera.toLowerCase().trim().equals("true");
        experienceInfo.draft = isDraft.toLowerCase().trim().equals("true");

        // A non-numeric type throws NumberFormatException here, before the observer is notified
        // and before experienceIsRunning changes.
        int typeInt = Integer.parseInt(type);
        // Codes 0 to 7 map one to one onto the enum; any other number, such as 9 or -1, becomes
        // SINGLE_IMAGE rather than UNKNOWN.
        switch (typeInt) {
            case 0:
                experienceInfo.type = COAExperienceInfo.ExperienceType.UNKNOWN;
                break;

            case 1:
                experienceInfo.type = COAExperienceInfo.ExperienceType.SINGLE_IMAGE;
                break;

            case 2:
                experienceInfo.type = COAExperienceInfo.ExperienceType.CUBOID;
                break;

            case 3:
                experienceInfo.type = COAExperienceInfo.ExperienceType.CYLINDER;
                break;

            case 4:
                experienceInfo.type = COAExperienceInfo.ExperienceType.OBJECT_3D;
                break;

            case 5:
                experienceInfo.type = COAExperienceInfo.ExperienceType.FACE;
                break;

            case 6:
                experienceInfo.type = COAExperienceInfo.ExperienceType.PRIRALIN_360;
                break;

            case 7:
                experienceInfo.type = COAExperienceInfo.ExperienceType.POSITIONAL;
                break;

            default:
                experienceInfo.type = COAExperienceInfo.ExperienceType.SINGLE_IMAGE;
                break;
        }

        this.observer.onExperienceStarted(experienceInfo, insideViewString.toLowerCase().trim().equals("true"));
        this.experienceIsRunning = true;
    }

    /**
     * Stop orientation tracking if nothing is detected and call mirage's observer callback.
     */
    private void experienceStopped(String isEmptyString) {
        // Asks the native engine whether any experience is still detected; if one is, tracking
        // keeps running for it, otherwise the sensors stop.
        if (!this.anyExperienceDetected()) {
            orientationHelper.stop();
        }

        this.observer.onExperienceStopped();
        this.experienceIsRunning = false;
    }

    /**
     * Stop orientation tracking and call mirage's observer callback.
     */
    private void experiencePaused(String isEmptyString) {
        // Unlike experienceStopped, pausing always stops tracking, and experienceResumed starts it
        // again.
        orientationHelper.stop();
        this.observer.onExperiencePaused();
        this.experienceIsRunning = false;
    }

    /**
     * Start orientation tracking and call mirage's observer callback.
     */
    private void experienceResumed(String isEmptyString) {
        orientationHelper.start();
        this.observer.onExperienceResumed();
        this.experienceIsRunning = true;
    }

    /**
     * Signalize mirage's observer callback.
     */
    private void openUrl(String url) {
        Log.debug("Opening url: " + url);
        // Plain URL form: link type, reference and arguments are null and waitForAppError is
        // false.
        this.observer.onOpenUrl(url, null, null, null, false);
    }

    /**
     * Signalize mirage's observer callback.
     */
    private void openUrl(String url, String type, String typeRef, String typeArgs, String waitForAppError) {
        Log.debug("Opening url: " + url);
        // Only the exact string "1" sets waitForAppError; "true" or " 1" both give false.
        this.observer.onOpenUrl(url, type, typeRef, typeArgs, waitForAppError.equals("1"));
    }

    /**
     * Generate UUID.
     */
    public String generateUUID() {
        // Random version 4 UUID, different on every call, unlike the stable value from
        // getDeviceUUID.
        return UUID.randomUUID().toString();
    }

    /**
     * Set user preference.
     */
    public void setUserPreference(String key, String data) {
        SharedPreferences settings = this.getContext().getSharedPreferences(PREFS_CUSTOM_EXPERIENCE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getUserPreference already returns the new value.
        editor.apply();
    }

    /**
     * Get user preference.
     */
    public String getUserPreference(String key) {
        SharedPreferences settings = this.getContext().getSharedPreferences(PREFS_CUSTOM_EXPERIENCE_DATA, Context.MODE_PRIVATE);
        // A missing key returns "", so a stored empty string and an absent key cannot be told
        // apart.
        return settings.getString(key, "");
    }

    /**
     * Remove user preference.
     */
    public void removeUserPreference(String key) {
        SharedPreferences settings = this.getContext().getSharedPreferences(PREFS_CUSTOM_EXPERIENCE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // Removing a key that does not exist changes nothing.
        editor.apply();
    }

    /**
     * Resize frame.
     */
    public byte[] resizeVideoFrame(byte[] frameBuffer, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // The helper keeps the sizes given on the first call; later calls reuse it, and their
        // width and height arguments are not applied.
        if (videoFrameUtil == null) {
            this.videoFrameUtil = new VideoFrameUtils(this.context, srcWidth, srcHeight, dstWidth, dstHeight);
        }

        return this.videoFrameUtil.resize(frameBuffer);
    }

    /**
     * Signalize mirage's observer callback.
     */
    public void onError(String errorId, String description) {
        // These public callbacks check the observer for null, unlike the private ones. errorId
        // must be a decimal integer string, or parseInt throws and nothing is reported.
        if (this.observer != null) {
            this.observer.onError(Integer.parseInt(errorId), description);
        }
    }

    /**
     * Signalize mirage's observer callback.
     */
    public void inputTextRequsted(String fieldId) {
        if (this.observer != null) {
            // fieldId is parsed as a long, so values beyond the int range, such as "3000000000",
            // are accepted.
            this.observer.onInputTextRequsted(Long.parseLong(fieldId));
        }
    }

    /**
     * Signalize mirage's observer callback.
     */
    public void nativeCameraInit() {
        if (this.observer != null) {
            this.observer.onNativeCameraInit();
        }
    }

    /**
     * Signalize mirage's observer callback.
     */
    public void nativeCameraDeinit() {
        if (this.observer != null) {
            this.observer.onNativeCameraDeinit();
        }
    }

    /*****************************************
     * Native SDK method callers             *
     *****************************************/
    private native void setup(AssetManager assetManager, String assetsDir, String documentsDir, String deviceUuid, String apkName, String osVersion, String appVersion, boolean isFrontCameraAvailable);

    /**
     * The methods from here on are implemented natively; setup, above, is called once from the
     * constructor after the device UUID, OS version, app version and front-camera flag have been
     * gathered.
     */
    public native boolean configure(MirageActivity activity, int screenWidth, int screenHeight, int cameraWidth, int cameraHeight, String appId, String appKey, String appVersion, String currentRegionMark, String systemLanguage, String deviceModel, String deviceName, String apkPath, String localStoragePath, boolean draftsEnabled, boolean internetAccessibility, int orientationId);

    public native boolean anyCurrentTrackable();
    public native boolean anyExperienceAlive();
    /**
     * experienceStopped consults this to decide whether orientation tracking must keep running.
     */
    public native boolean anyExperienceDetected();
    public native boolean anyExperienceRunning();
    public native int getCurrentExperienceTargetType();
    /**
     * Satisfies the sensor interface handed to OrientationHelper in the constructor, passing the
     * motion matrix straight to native code.
     */
    @Override
    public native void onDeviceMotionChanged(float[] mat);
    public native void enterScanningMode();
    public native void leaveScanningMode();
    public native void pinCurrentExperience();
    public native void removeCurrentExperience();
    public native void removeCurrentExperienceAndLeaveScanningMode();
    public native void startExperienceWithId(String experienceId);
    public native void pause();
    public native void resume();
    public native void stop();
    public native void removeInstance();

    public native void pauseCurrentExperience();
    public native void resumeCurrentExperience();
    public native void switchCamera();
    public native void step();

    public native void pauseExperienceFlow();
    public native void resumeExperienceFlow();

    public native void setShowScanOverlay(boolean state);
    public native void setShowLoadingScene(boolean state);
    public native void setGroundPlaneTileHidden(boolean state);
    public native void setFlashTorchMode(boolean state);

    public native void onTouchBegan(float[][] points);
    public native void onTouchMoved(float[][] points);
    public native void onTouchEnded(float[][] points);
    public native void onTouchCancelled(float x, float y);

    public native void updateInputAxes(int axis, float x, float y);
    public native void updateExperiencePan(float x, float y);
    public native void updateExperienceScale(float scale);
    public native void updateCurrentDeviceOrientation(int orientation);

    public native void onSurfaceCreated();
    public native void onSurfaceChanged(int width, int height);

    public native void setAuthenticationToken(String token);
    public native void setDraftModeEnabled(boolean state);
    public native void setCurrentCountryRegion(String region);
    public native void setInternetAvailable(boolean state);

    public native void installBundleExperience(String filepath, boolean isDraftExperience);
    public native void setInitialGlobalData(String jsonStringData);

    public native boolean isAllowedForAllAudiences();
    public native void nativeCameraInited();
    public native void nativeCameraDeinited();
    public native boolean cameraIsInitialized();
    public native void nativeCameraFrameReady(byte[] frameBuffery, byte[] frameBufferuv, int screenWidth, int screenHeight);
    public native boolean isGroundPlaneTileHidden();

    public native void raiseVideoLoadingStarted(String videoElementId, String experienceId);
    public native void raiseVideoLoadingEnded(String videoElementId, String experienceId);
    public native void raiseVideoLoadingError(String videoElementId, String experienceId);
    public native void raiseVideoEnded(String videoElementId, String experienceId);

    public native void inputTextDelivered(long elementId, String text);

    public native boolean isInternetAvailable();
    public native String getBaseAbsolutePath();
    public native String getLocalDbsDirectory();

    public native void trackEvent(String eventLabel, String eventName, String experienceId, String contextJson, long deltaValue);
    public native void logAnalyticsEvent(String payload);
}
