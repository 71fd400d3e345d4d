/*
 * Hosts an AR experience screen: the activity owns the simulation, GL view, lifecycle helper and
 * touch helper, forwards public controls to the simulation, and exposes empty hook methods for
 * subclasses. Scanning mode is turned on only when the target mode is 1 or 2, the camera is
 * initialized and a caller has asked for it; in mode 1 an internet connection is also required. A
 * countdown turns scanning back off if it is not stopped first. Connectivity changes arrive
 * through a broadcast receiver or a background check, and both go through
 * updateInternetConnectionStatus. Most public controls return early until validSimulationState()
 * is true. finish() waits for a live experience to be removed before tearing the SDK down.
 */
package com.priralin.sdk.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.PriraLinActionListener;
import com.priralin.sdk.PriraLinDefaultActionListener;
import com.priralin.sdk.R;
import com.priralin.sdk.media.MediaFullscreenVideoPlayerActivity;
import com.priralin.sdk.media.MirageAndroidVideoPlayer;
import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.MediaRecorder;
import com.priralin.sdk.recording.encoders.MediaEncoder;
import com.priralin.sdk.recording.encoders.MediaVideoEncoder;
import com.priralin.sdk.utils.ExperienceLinkHandler;
import com.priralin.sdk.utils.LicenseHelper;
import com.priralin.sdk.utils.MirageSoundPoolManager;
import com.priralin.sdk.utils.PendingExperienceInstallHelper;
import com.priralin.sdk.utils.UITouchHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base activity for the AR view. It implements the renderer delegate so surface events reach the
 * lifecycle helper. Package-private setters and getters let other classes in this package update
 * the ids, the ground plane flags and the error state that the activity keeps.
 */
public class MirageActivity extends AppCompatActivity implements MirageRenderer.Delegate {
    private static final String ANALYTICS_CATEGORY_APP_EXPERIENCE = "APP_EXPERIENCE";
    private static final String LAST_KNOWN_COUNTRY_CODE = "LAST_KNOWN_COUNTRY_CODE";
    /**
     * Length of the detection countdown in milliseconds: 12000 ms, which is 12 seconds of scanning
     * before it is switched off.
     */
    private final int SCANNER_MAX_TIME_BEFORE_DISABLE = 12000;
    /**
     * Only values 1 and 2 accept scanning mode. Mode 2 also skips every internet check and
     * receiver registration. The default is 1.
     */
    private int targetSourceMode = 1;
    private boolean geolocationEnabled = false;
    private MediaRecorder mediaRecorder = null;
    private boolean exitAfterExperienceStopped = false;
    /**
     * Static reference set in onCreate and cleared in destroySDK. It also guards destroySDK so the
     * teardown body runs at most once until onCreate sets it again.
     */
    public static MirageActivity INSTANCE;
    private MirageView glView;
    private MirageSimulation simulation;
    private MirageLifecycleHelper lifecycleHelper;
    private Handler handler;
    private PriraLinActionListener actionListener;
    private UITouchHelper touchHelper = null;
    private String requestedExperienceId = null; //what the app/user asked to open
    private String detectedExperienceId = null; //what trackable was detected
    private String startedExperienceId = null; //what experience is running
    private OrientationEventListener orientationEventListener;
    /**
     * Holds one of Surface.ROTATION_0, ROTATION_90 or ROTATION_180, as chosen by the orientation
     * listener in onCreate.
     */
    private int currentOrientation;
    /**
     * Time in milliseconds of the last orientation event that was processed, used to skip events
     * that arrive within 500 ms of it.
     */
    private long lastOrientationChange;
    private TextView groundPlaneIndicator;
    private boolean groundPlaneFound = false;
    private boolean anchorPointCreated = false;
    private boolean groundPlaneHintDisabled = false;
    /**
     * The pending detection countdown, or null when none is running.
     */
    private CountDownTimer anyTargetDetectedTimer = null;
    private boolean withDefaultScanOverlay = false;
    /**
     * Cached connectivity state. It starts as true, so scanning can be enabled before the first
     * check completes. It changes only when updateInternetConnectionStatus sees a transition.
     */
    private boolean withInternetConnection = true;
    private boolean internetConnectionChecked = false;
    /**
     * Remembers that a caller asked for scanning. enableInternalScanningMode can then turn
     * scanning back on by itself, for example after connectivity returns.
     */
    private boolean scannerOnRequested = false;
    private BroadcastReceiver connReceiver = null;
    private RelativeLayout rootView;
    private COAError lastError = null;
    private MirageSimulationObserver simulationObserver = null;
    private boolean cameraPresented = false;
    /**
     * Cancels any previous countdown before it creates a new one, so at most one timer is pending.
     * The one-second tick interval does nothing because onTick is empty; only onFinish matters.
     */
    private void targetDetectedTimerStart() {
        if (anyTargetDetectedTimer != null) {
            anyTargetDetectedTimer.cancel();
            anyTargetDetectedTimer = null;
        }
        anyTargetDetectedTimer = new CountDownTimer(SCANNER_MAX_TIME_BEFORE_DISABLE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // Scanning is switched off before the timeout hook runs, so a subclass sees
                // scanning already disabled. disableInternalScanningMode also cancels this timer
                // and clears the field.
                disableInternalScanningMode();
                onTargetDetectionTimeoutReached();
            }
        };
        anyTargetDetectedTimer.start();
    }
    void targetDetectedTimerStop() {
        if (anyTargetDetectedTimer != null) {
            anyTargetDetectedTimer.cancel();
            anyTargetDetectedTimer = null;
        }
    }
    /**
     * Public request to stop scanning. It does nothing while the camera is not initialized or the
     * target mode rejects scanning. In that case scannerOnRequested keeps its old value.
     */
    public void disableScanningMode() {
        if (!cameraIsInitialized()) {
            return;
        }
        if (!acceptsScanningMode()) {
            return;
        }
        // Clearing the request flag stops enableInternalScanningMode, for example on connectivity
        // recovery, from turning scanning back on.
        scannerOnRequested = false;
        disableInternalScanningMode();
    }
    /**
     * Internal stop path, used by the timeout and by connectivity loss. It does not touch
     * scannerOnRequested, so scanning can resume later. The overlay is hidden only when the
     * default overlay is in use.
     */
    private void disableInternalScanningMode() {
        if (!acceptsScanningMode()) {
            return;
        }
        leaveScanningMode();
        if (withDefaultScanOverlay) {
            showSimulationScanOverlay(false);
        }
        targetDetectedTimerStop();
        onScanningModeDisabled();
    }
    boolean acceptsScanningMode() {
        return getTargetMode() == 1
                || getTargetMode() == 2;
    }
    /**
     * Sets the request flag even when the camera is not ready yet. The internal call then returns
     * early, and a later call to enableInternalScanningMode starts scanning once the camera is
     * initialized.
     */
    public void enableScanningMode() {
        if (!acceptsScanningMode()) {
            return;
        }
        scannerOnRequested = true;
        enableInternalScanningMode();
    }
    void enableInternalScanningMode() {
        if (!cameraIsInitialized()) {
            return;
        }
        if (!acceptsScanningMode()) {
            return;
        }
        if (!scannerOnRequested) {
            return;
        }
        // Mode 2 bypasses the internet requirement. In mode 1 while offline, nothing is entered
        // and onScanningModeEnabled is not called.
        if (isInternetAvailable() || getTargetMode() == 2) {
            enterScanningMode();
            // The overlay and the detection countdown apply only while no experience is running.
            // Scanning over a running experience has no timeout.
            if (!anyExperienceRunning()) {
                if (withDefaultScanOverlay) {
                    showSimulationScanOverlay(true);
                }
                this.targetDetectedTimerStart();
            }
            onScanningModeEnabled();
        }
    }
    public MirageSimulation getSimulation() {
        return this.simulation;
    }
    void setSimulation(MirageSimulation simulation) {
        this.simulation = simulation;
    }
    public void setTargetMode(int targetMode) {
        this.targetSourceMode = targetMode;
    }
    public int getTargetMode() {
        return this.targetSourceMode;
    }
    /**
     * Returns false until a simulation has been set.
     */
    public boolean deviceSupports360Experiences() {
        if (this.getSimulation() != null) {
            return this.getSimulation().getOrientationHelper().deviceSupports360Experiences();
        }
        return false;
    }
    public boolean isGeolocationEnabled() {
        return this.geolocationEnabled;
    }
    public void setGeolocationEnabled(boolean isEnabled) {
        this.geolocationEnabled = isEnabled;
    }
    /**
     * Needs a non-null simulation, because it calls getSimulation() without checking. The region
     * is set at once, from the device locale or the cached country code. Location lookups that
     * finish later may replace it.
     */
    @SuppressLint("MissingPermission")
    void setupCountryRegion() {
        if (!this.isGeolocationEnabled()) {
            this.getSimulation().setCurrentCountryRegion(Locale.getDefault().getCountry());
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.contains(LAST_KNOWN_COUNTRY_CODE)) {
            // contains() was checked first, so the stored code is returned and the fallback
            // argument is not used in this path.
            String lastKnownCountryCode = preferences.getString(LAST_KNOWN_COUNTRY_CODE,"AR");
            this.getSimulation().setCurrentCountryRegion(lastKnownCountryCode);
        } else {
            this.getSimulation().setCurrentCountryRegion(Locale.getDefault().getCountry());
        }
        // From Android M onward location permissions are granted at runtime, so they are checked
        // first. On older versions they are granted at install time, and the lookup goes ahead
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (fine || coarse) {
                updateCountryWithLastKnownLocation();
            }
        } else {
            updateCountryWithLastKnownLocation();
        }
    }
    /**
     * Asks the fused provider for its cached location. A null result means there is no cached fix,
     * and a fresh location request is made instead. Only a SecurityException thrown by the call
     * itself is caught here.
     */
    private void updateCountryWithLastKnownLocation() {
        try {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    saveCountryFromLocation(location);
                } else {
                    updateCountryWithCurrentLocation();
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reverse-geocodes with a maximum of one result. The country code is saved to preferences for
     * the next launch and also applied to the simulation. Any exception is printed and swallowed,
     * including a geocoder I/O failure, and the region set earlier stays in place. An empty result
     * list changes nothing.
     */
    private void saveCountryFromLocation(Location location) {
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                String countryCode = addresses.get(0).getCountryCode();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(LAST_KNOWN_COUNTRY_CODE, countryCode);
                editor.apply();
                this.getSimulation().setCurrentCountryRegion(countryCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests updates every 5 seconds at balanced power accuracy on the calling thread's looper.
     * The callback unregisters itself after the first non-empty result, so in practice it acts
     * once.
     */
    private void updateCountryWithCurrentLocation() {
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult.getLocations().size() > 0) {
                        Location currentLocation = locationResult.getLocations().get(0);
                        if (currentLocation != null) {
                            saveCountryFromLocation(currentLocation);
                        }
                        // Updates are removed whenever the result list is non-empty, even if its
                        // first entry is null. Results with an empty list leave the request
                        // active.
                        fusedLocationClient.removeLocationUpdates(this);
                    }
                }
            };
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public int getCurrentOrientation() {
        return this.currentOrientation;
    }
    /**
     * Reports whether the active network is connected. It does not check that any server is
     * reachable. Any exception counts as no network.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Cancels a recording in progress and resets both ground plane flags. It then refreshes the
     * indicator: if an experience is still running or detected, the hint shows "search place".
     * Static audio and video players and the sound pool are released. groundPlaneIndicator must
     * already exist, which setupGroundPlaneUI in onCreate ensures.
     */
    void cleanUpResources() {
        if (mediaRecorder != null && mediaRecorder.isRecording()) {
            mediaRecorder.cancelRecording();
        }
        groundPlaneFound = false;
        anchorPointCreated = false;
        updateGroundPlaneText();
        MirageAudioPlayer.cleanAllPlayers();
        MirageSoundPoolManager.getInstance().release();
        MirageAndroidVideoPlayer.cleanAllPlayers();
    }
    /**
     * Unregistering first stops repeated calls from registering the same receiver twice. The
     * receiver posts to this.handler, which onCreate creates, so its work runs on that handler's
     * thread.
     */
    void registerReceivers() {
        if (getTargetMode() == 2) {
            return;
        }
        this.unregisterReceivers();
        if (this.connReceiver == null) {
            this.connReceiver = new InternetBroadcastReceiver(this.handler);
        }
        try {
            this.registerReceiver(this.connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * If unregistering throws IllegalArgumentException because the receiver was not registered,
     * connReceiver stays non-null and registerReceivers reuses it.
     */
    private void unregisterReceivers() {
        if (getTargetMode() == 2) {
            return;
        }
        if (this.connReceiver != null) {
            try {
                this.unregisterReceiver(this.connReceiver);
                this.connReceiver = null;
            } catch (IllegalArgumentException ilea) {
                ilea.printStackTrace();
            }
        }
    }
    @SuppressLint("StaticFieldLeak")
    private void updateInternetConnectionStatus(boolean isInternetAvailable) {
        this.internetConnectionChecked = true;
        if (isInternetAvailable && !isInternetAvailable()) {
            internetConnectionRecovered();
        } else if (!isInternetAvailable && isInternetAvailable()) {
            internetConnectionLost();
        }
    }
    /**
     * Scanning stops, but the request flag is kept, so recovery can restart it. If the camera is
     * not initialized yet, the hook is posted one second later on the current thread's looper, and
     * it then runs whatever the camera state is.
     */
    private void internetConnectionLost() {
        this.withInternetConnection = false;
        if (getSimulation() != null) {
            getSimulation().setInternetAvailable(false);
        }
        this.disableInternalScanningMode();
        if (cameraIsInitialized()) {
            this.onInternetNotReachable();
        } else {
            new Handler().postDelayed(() -> onInternetNotReachable(), 1000);
        }
    }
    /**
     * Re-enabling takes effect only when a scan was requested and the camera and target mode allow
     * it. The hook is delayed by one second in the same way as on loss.
     */
    private void internetConnectionRecovered() {
        this.withInternetConnection = true;
        if (getSimulation() != null) {
            getSimulation().setInternetAvailable(true);
        }
        this.enableInternalScanningMode();
        if (cameraIsInitialized()) {
            this.onInternetReachable();
        } else {
            new Handler().postDelayed(() -> onInternetReachable(), 1000);
        }
    }
    @SuppressLint("StaticFieldLeak")
    void checkInternetConnection() {
        if (getTargetMode() == 2) {
            return;
        }
        AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return isNetworkAvailable();
            }
            @Override
            protected void onPostExecute(Boolean isInternetAvailable) {
                updateInternetConnectionStatus(isInternetAvailable);
            }
        };
        checkTask.execute();
    }
    String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }
    /**
     * True only when the lifecycle helper exists, AR initialization is done and a simulation is
     * set. Most public controls below return early, or return a neutral value, when this is false.
     */
    private boolean validSimulationState() {
        return lifecycleHelper != null && lifecycleHelper.isArInitDone() && getSimulation() != null;
    }
    private void enterScanningMode() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().enterScanningMode();
    }
    private void leaveScanningMode() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().leaveScanningMode();
    }
    /**
     * An existing recorder object is reused. While one exists, a later call's listener, filename
     * and resolution factor are ignored, until the encoder listener clears it.
     */
    public void startVideoRecording(MediaRecorder.MediaRecorderListener listener, String outputFilename, float resolutionFactor) {
        if (!this.validSimulationState()) {
            return;
        }
        if (mediaRecorder == null) {
            File sourceDir = MediaRecorder.getVideoCacheDir(this);
            if (sourceDir == null) {
                if (listener != null) {
                    // Without a cache directory no recorder is created, and only the listener
                    // hears about the failure.
                    listener.recordingFailed("Cannot access cache directory");
                }
                return;
            }
            mediaRecorder = new MediaRecorder(this, listener, outputFilename);
            mediaRecorder.setVideoPath(sourceDir.getAbsolutePath());
            mediaRecorder.setEncoderListener(encoderListener);

            Point point = MediaRecorder.getDisplayDimensions(this);
            int width = point.x;
            int height = point.y;
            float factor = 1.0f;
            // Factors outside the range (0, 1] fall back to full size. Example: a 1080x2340
            // display with factor 0.5 gives 540x1170. Factor 1.5 gives 1080x2340. The int cast
            // truncates fractions.
            if (resolutionFactor > 1 || resolutionFactor <= 0) {
                factor = 1.0f;
            } else {
                factor = resolutionFactor;
            }
            width = (int)(width *  factor);
            height = (int)(height *  factor);
            mediaRecorder.setWidth(width);
            mediaRecorder.setHeight(height);
        }
        if (!mediaRecorder.isRecording()) {
            try {
                // A start failure goes to the listener with the exception message. The recorder
                // object stays assigned.
                mediaRecorder.startRecording(false);
            } catch (Exception e) {
                if (listener != null) {
                    listener.recordingFailed(e.getMessage());
                }
            }
        }
    }
    /**
     * When the recorder exists but is not recording, the listener still receives
     * recordingStopped(null), posted on the main looper.
     */
    public void stopVideoRecording() {
        if (!this.validSimulationState()) {
            return;
        }
        if (mediaRecorder == null) {
            return;
        }
        if (!mediaRecorder.isRecording()) {
            if (mediaRecorder.getListener() != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> mediaRecorder.getListener().recordingStopped(null));
            }
            return;
        }
        mediaRecorder.stopRecording();
    }
    public boolean isVideoRecording() {
        if (!this.validSimulationState()) {
            return false;
        }
        return mediaRecorder != null && mediaRecorder.isRecording();
    }
    /**
     * Connects encoder state to the renderer. The video encoder is attached and detached on the GL
     * thread through queueEvent. The recorder is dropped once its onEncoderStopped reports true,
     * so the next startVideoRecording builds a new one.
     */
    private final MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                glView.queueEvent(() -> {
                    // The recorder may have been cleared before this queued event runs on the GL
                    // thread.
                    if (mediaRecorder != null) {
                        getGLRenderer().setVideoEncoder(mediaRecorder.getVideoEncoder());
                    }
                });
            }
        }
        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                glView.queueEvent(() -> {
                    getGLRenderer().setVideoEncoder(null);
                });
            }
            if (mediaRecorder != null && mediaRecorder.onEncoderStopped()) {
                mediaRecorder = null;
            }
        }
    };
    /**
     * Called once loading completes. Pending bundle installs run on the UI thread.
     */
    void loadingEnded() {
        Log.sdk("SDK Loaded");
        runOnUiThread(() -> installPendingInstallExperiences());
    }
    /**
     * Touch handling is delegated to the helper, which onCreate creates. It receives the current
     * simulation, which may still be null.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return touchHelper.onTouchEvent(event, this, simulation);
    }
    /**
     * Returns true while the simulation is not ready.
     */
    public boolean isAllowedForAllAudiences() {
        if (!this.validSimulationState()) {
            return true;
        }
        return this.getSimulation().isAllowedForAllAudiences();
    }
    /**
     * Returns true while the simulation is not ready.
     */
    public boolean isGroundPlaneTileHidden() {
        if (!this.validSimulationState()) {
            return true;
        }
        return this.getSimulation().isGroundPlaneTileHidden();
    }
    public void setGroundPlaneTileHidden(boolean shouldBeHidden) {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().setGroundPlaneTileHidden(shouldBeHidden);
    }
    public void switchCamera() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().switchCamera();
    }
    public void setFlashTorchMode(boolean enable) {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().setFlashTorchMode(enable);
    }
    protected PriraLinActionListener getActionListener() {
        return this.actionListener;
    }
    /**
     * The screenshot is requested from the renderer. The result is expected through
     * onScreenshotReady.
     */
    public void requestScreenshot() {
        if (!this.validSimulationState()) {
            return;
        }
        if (this.getGLRenderer() != null) {
            this.getGLRenderer().requestScreenshot();
        }
    }
    public void removeCurrentExperience() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().removeCurrentExperience();
    }
    public void removeCurrentExperienceAndLeaveScanningMode() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().removeCurrentExperienceAndLeaveScanningMode();
    }
    /**
     * The three queries below return false when no simulation is set. They do not require AR
     * initialization to be done.
     */
    public boolean anyExperienceRunning() {
        if (this.getSimulation() != null) {
            return this.getSimulation().anyExperienceRunning();
        }
        return false;
    }
    public boolean anyExperienceDetected() {
        if (this.getSimulation() != null) {
            return this.getSimulation().anyExperienceDetected();
        }
        return false;
    }
    public boolean anyExperienceAlive() {
        if (this.getSimulation() != null) {
            return this.getSimulation().anyExperienceAlive();
        }
        return false;
    }
    public void setActionListener(PriraLinActionListener actionListener) {
        this.actionListener = actionListener;
    }
    /**
     * Once set, updateGroundPlaneText changes nothing, so the indicator keeps whatever visibility
     * it had. Nothing shown here resets the flag.
     */
    public void disableGroundPlaneHint() {
        this.groundPlaneHintDisabled = true;
    }
    /**
     * Adds a full-width text bar to the bottom of rootView, hidden at first, white text on a
     * translucent black background. rootView must already exist.
     */
    private void setupGroundPlaneUI() {
        groundPlaneIndicator = new TextView(this);
        groundPlaneIndicator.setVisibility(View.GONE);
        groundPlaneIndicator.setGravity(Gravity.CENTER);
        groundPlaneIndicator.setBackgroundColor(Color.parseColor("#AA000000"));
        groundPlaneIndicator.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mainLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        groundPlaneIndicator.setLayoutParams(mainLayoutParams);
        rootView.addView(groundPlaneIndicator);
    }
    /**
     * With no experience running or detected, or once an anchor exists, the hint is hidden.
     * Otherwise it shows "tap to anchor" if a plane was found, or "search place" if not. It
     * touches a view, so it must run on the UI thread.
     */
    void updateGroundPlaneText() {
        if (!groundPlaneHintDisabled) {
            if (!anyExperienceRunning() && !anyExperienceDetected()) {
                groundPlaneIndicator.setVisibility(View.GONE);
            } else if (anchorPointCreated) {
                groundPlaneIndicator.setVisibility(View.GONE);
            } else {
                groundPlaneIndicator.setVisibility(View.VISIBLE);
                if (groundPlaneFound) {
                    groundPlaneIndicator.setText(getString(R.string.scan_groundplane_tap_to_anchor));
                } else {
                    groundPlaneIndicator.setText(getString(R.string.scan_groundplane_search_place));
                }
            }
        }
    }
    public boolean anyCurrentGroundPlaneFound() {
        return groundPlaneFound;
    }
    public boolean cameraIsInitialized() {
        return getSimulation() != null && getSimulation().cameraIsInitialized();
    }
    /**
     * While an experience is alive, the first call only marks the exit and removes the experience.
     * Repeated calls while waiting do nothing. With nothing alive, the SDK is torn down before the
     * activity finishes.
     */
    @Override
    public void finish() {
        if (getSimulation() != null && anyExperienceAlive()) {
            if (!exitAfterExperienceStopped) {
                exitAfterExperienceStopped = true;
                this.removeCurrentExperienceAndLeaveScanningMode();
                //mirage will fire the event callback when we finish
            }
        } else {
            this.deinitSDK();
            super.finish();
        }
    }
    //activity api for renderers
    public void onVideoLoadingStarted(String experienceId, String videoName) {
        if (getSimulation() != null) {
            getSimulation().raiseVideoLoadingStarted(experienceId, videoName);
        }
    }
    public void onVideoLoadingEnded(String experienceId, String videoName) {
        if (getSimulation() != null) {
            getSimulation().raiseVideoLoadingEnded(experienceId, videoName);
        }
    }
    public void onVideoLoadingError(String experienceId, String videoName) {
        if (getSimulation() != null) {
            getSimulation().raiseVideoLoadingError(experienceId, videoName);
        }
    }
    public void onVideoEnded(String experienceId, String videoName) {
        if (getSimulation() != null) {
            getSimulation().raiseVideoEnded(experienceId, videoName);
        }
    }
    /**
     * Does nothing without an action listener. A link with a non-empty type and typeRef is
     * resolved through the simulation. Otherwise the raw URL is passed on.
     */
    public void onOpenUrl(String url, String type, String typeRef, String typeArgs, boolean waitForAppError) {
        if (getActionListener() == null) {
            return;
        }
        if (type != null && type.length() > 0 && typeRef != null && typeRef.length() > 0) {
            ExperienceLinkHandler.handleLinkFromTypeAndData(getActionListener(), getSimulation(), type, typeRef, typeArgs, waitForAppError);
        } else {
            ExperienceLinkHandler.handleLinkFromUrl(getActionListener(), url);
        }
    }
    public void onGroundPlaneFound() {
        //override in subclass
    }
    public void onGroundPlaneLost() {
        //override in subclass
    }
    public void onExperiencePaused() {
        //override in subclass
    }
    public void onExperienceResumed() {
        //override in subclass
    }
    public void onExperienceSourceChanged(boolean isIdentity) {
        //override in subclass
    }
    public void onAnchorPointCreated() {
        //override in subclass
    }
    /**
     * Called on a change from connected to disconnected, and delayed by one second when the camera
     * is not initialized yet.
     */
    public void onInternetNotReachable() {
        //override in subclass
    }
    public void onInternetReachable() {
        //override in subclass
    }
    public void onTrackableFound() {
        //override in subclass
    }
    public void onTrackableLost() {
        //override in subclass
    }
    /**
     * Called when the detection countdown expires, after scanning has already been disabled.
     */
    public void onTargetDetectionTimeoutReached() {
        //override in subclass
    }
    public void onCustomEventEmitted(String eventName, String eventData) {
        //override me
    }
    /**
     * Called once per activity instance, 300 ms after the first camera initialization.
     */
    public void onCameraPresented() {
        //override me
    }
    /**
     * Called from destroySDK after the lifecycle helper and the renderer surface have been torn
     * down.
     */
    public void onSDKDeinited() {
        //override me
    }
    public void onScanningModeDisabled() {
        //override me
    }
    public void onScanningModeEnabled() {
        //override me
    }
    public void onExperienceStarted(COAExperienceInfo experienceInfo, boolean fromScan) {
        //override me
    }
    public void onExperienceStopped() {
        //override me
    }
    public void onError(COAError error) {
        //override me or setup action listener
    }
    public void onExperiencePreDetected(String experienceId) {
        //override me
    }
    public void onExperienceDetected(String experienceId) {
        //override me
    }
    /**
     * Returns true only for a non-null id that differs from the last requested one, while online
     * or in mode 2. Example: asking twice for the same id returns false the second time, unless
     * the requested id was reset through its setter in between.
     */
    public boolean startExperienceWithId(String experienceId) {
        if (!this.validSimulationState()) {
            return false;
        }
        if (experienceId != null && !experienceId.equals(requestedExperienceId)) {
            if (getTargetMode() == 2 || isInternetAvailable()) {
                this.requestedExperienceId = experienceId;
                this.startRequestedExperience();
                return true;
            }
        }
        return false;
    }
    /**
     * Assumes a non-null simulation. If any experience is alive, this call only removes it, and
     * the new id stays in requestedExperienceId without being started here.
     */
    void startRequestedExperience() {
        if (this.getSimulation().anyExperienceAlive()) {
            this.removeCurrentExperience();
        } else if (requestedExperienceId != null) {
            this.getSimulation().startExperienceWithId(requestedExperienceId);
        }
    }
    private void pauseExperienceFlow() {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().pauseExperienceFlow();
    }
    private void resumeExperienceFlow() {
        if (!this.validSimulationState()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MirageActivity.this.getSimulation().resumeExperienceFlow();
            }
        });
    }
    /**
     * The caller's category and the fixed APP_EXPERIENCE category are both passed to the
     * simulation.
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (this.getSimulation() != null) {
            this.getSimulation().trackEvent(category, ANALYTICS_CATEGORY_APP_EXPERIENCE, action, label, value);
        }
    }
    public void logAnalyticsEvent(String analyticsJSON) {
        if (this.getSimulation() != null) {
            this.getSimulation().logAnalyticsEvent(analyticsJSON);
        }
    }
    /**
     * Returns the cached flag, not a live network query.
     */
    public boolean isInternetAvailable() {
        return withInternetConnection;
    }
    /**
     * The preference is always stored. It is applied to the simulation only when online or in mode
     * 2. Otherwise it takes effect the next time scanning is enabled or disabled.
     */
    public void setShowScanOverlay(boolean show) {
        this.withDefaultScanOverlay = show;
        if (isInternetAvailable() || getTargetMode() == 2) {
            this.showSimulationScanOverlay(show);
        }
    }
    private void showSimulationScanOverlay(boolean show) {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().setShowScanOverlay(show);
    }
    public void setShowLoadingScene(boolean show) {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().setShowLoadingScene(show);
    }
    /**
     * Builds the password dialog on the UI thread. OK delivers the typed text together with the
     * element id. Cancel sends nothing back to the simulation.
     */
    protected void onInputTextRequsted(long elementInternalId) {
        if (getSimulation() != null) {
            runOnUiThread(() -> {
                EditText edittext = new EditText(MirageActivity.this);

                //manually create white and grey input text color
                edittext.setTextColor(Color.WHITE);
                edittext.setHintTextColor(Color.LTGRAY);

                //to set the underline of the input field in white
                edittext.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                edittext.setHint(getString(R.string.scene_password_hint));
                new AlertDialog.Builder(MirageActivity.this, R.style.COAAlertDialogTheme)
                        .setTitle(getString(R.string.scene_password_title))
                        .setMessage(getString(R.string.scene_password_subtitle))
                        .setView(edittext)
                        .setPositiveButton(getString(R.string.scene_password_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String pwd = edittext.getText().toString();
                                        getSimulation().inputTextDelivered(elementInternalId, pwd);
                                    }
                                })
                        .setNegativeButton(getString(R.string.scene_password_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
                                    }
                                }).show();
            });
        }
    }
    /**
     * Empty by default. Subclasses can override it to receive the renderer's screenshot.
     */
    @Override
    public void onScreenshotReady(Bitmap bitmap) {
    }
    public void installBundleExperience(String bundlePath, boolean replaceCurrent) {
        if (!this.validSimulationState()) {
            return;
        }
        this.getSimulation().installBundleExperience(bundlePath, replaceCurrent);
    }
    public boolean anyCurrentTrackable() {
        if (!this.validSimulationState()) {
            return false;
        }
        return this.getSimulation().anyCurrentTrackable();
    }
    /**
     * Installs each pending (path, replaceCurrent) pair in order. The pending list is cleared only
     * when it was non-empty.
     */
    private void installPendingInstallExperiences() {
        ArrayList<Pair<String, Boolean>> experiences = PendingExperienceInstallHelper.getPendingBundleExperienceInstall();
        for (Pair<String, Boolean> pair : experiences) {
            installBundleExperience(pair.first, pair.second);
        }
        if (experiences.size() > 0) {
            PendingExperienceInstallHelper.clearPendingExperienceInstall();
        }
    }
    //-- rest of communication from activities
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MirageAndroidVideoPlayer.REQUEST_VIDEO_FULLSCREEN) {
            if (resultCode == RESULT_OK) {
                //fullscreen video was closed
                int internalId = data.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_VIDEO_PLAYER_INTERNAL_ID, 0);
                int timeInMs = data.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_TIME_IN_MS, 0);
                MirageAndroidVideoPlayer videoPlayer = MirageAndroidVideoPlayer.getVideoPlayer(internalId);
                if (videoPlayer != null) {
                    videoPlayer.restoreFromFullscreen(timeInMs);
                }
            }
        }
    }
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.simulationObserver = new MirageSimulationObserver(this);
        this.lifecycleHelper = new MirageLifecycleHelper(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        INSTANCE = this;
        this.handler = new Handler();
        this.orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            // Events are processed at most once every 500 ms. 0–70° and 290–360° map to
            // ROTATION_0, 71–180° to ROTATION_180, and 181–289° to ROTATION_90. Example: 100°
            // gives ROTATION_180. A negative value matches no branch and is treated as ROTATION_0.
            // The simulation is notified only when the mapped value changes.
            @Override
            public void onOrientationChanged(int degrees) {
                long now = System.currentTimeMillis();
                if (now - lastOrientationChange > 500) {
                    int orientation = Surface.ROTATION_0; //ROTATION_0 == PORTRAIT
                    //if orientation is 0 it has to be between 0 and 70 - or 290 and 360
                    if ((degrees >= 0 && degrees <= 70) || (degrees <= 360 && degrees >= 290)) {
                        orientation = Surface.ROTATION_0;
                    } else if (degrees > 70 && degrees <= 180) {
                        orientation = Surface.ROTATION_180;
                    } else if (degrees > 180 && degrees < 290) {
                        orientation = Surface.ROTATION_90;
                    }
                    if (currentOrientation != orientation) {
                        if (getSimulation() != null) {
                            getSimulation().updateCurrentDeviceOrientation(orientation);
                        }
                        currentOrientation = orientation;
                    }
                    // The throttle time is updated on every processed event, even when the
                    // orientation is unchanged.
                    lastOrientationChange = now;
                }
            }
        };
        this.currentOrientation = Surface.ROTATION_0;
        this.lastOrientationChange = System.currentTimeMillis();
        LicenseHelper.loadDataFromManifest(this);
        this.touchHelper = new UITouchHelper();
        rootView = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setContentView(rootView, layoutParams);
        this.setupGroundPlaneUI();
        this.setActionListener(new PriraLinDefaultActionListener(this));
        this.lifecycleHelper.onCreate();
    }
    /**
     * The two surface callbacks from the renderer delegate are forwarded to the lifecycle helper.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        this.lifecycleHelper.onSurfaceChanged(width, height);
    }
    @Override
    public void onSurfaceCreated() {
        this.lifecycleHelper.onSurfaceCreated();
    }
    MirageSimulationObserver getSimulationObserver() {
        return simulationObserver;
    }
    UITouchHelper getTouchHelper() {
        return touchHelper;
    }
    COAError getLastError() {
        return lastError;
    }
    void setLastError(COAError lastError) {
        this.lastError = lastError;
    }
    String getRequestedExperienceId() {
        return requestedExperienceId;
    }
    void setRequestedExperienceId(String requestedExperienceId) {
        this.requestedExperienceId = requestedExperienceId;
    }
    String getDetectedExperienceId() {
        return detectedExperienceId;
    }
    void setDetectedExperienceId(String detectedExperienceId) {
        this.detectedExperienceId = detectedExperienceId;
    }
    String getStartedExperienceId() {
        return startedExperienceId;
    }
    void setStartedExperienceId(String startedExperienceId) {
        this.startedExperienceId = startedExperienceId;
    }
    void setGroundPlaneFound(boolean groundPlaneFound) {
        this.groundPlaneFound = groundPlaneFound;
    }
    void setAnchorPointCreated(boolean anchorPointCreated) {
        this.anchorPointCreated = anchorPointCreated;
    }
    boolean isExitAfterExperienceStopped() {
        return exitAfterExperienceStopped;
    }
    public ViewGroup getRootView() {
        return rootView;
    }
    /**
     * Set only by an onPause that reaches the lifecycle helper. A later onResume then finishes the
     * activity.
     */
    private boolean paused = false;
    @Override
    public void onPause() {
        super.onPause();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        this.unregisterReceivers();
        if (this.getSimulation() == null) {
            return;
        }
        if (!this.anyExperienceRunning()) {
            this.leaveScanningMode();
            this.targetDetectedTimerStop();
        }
        this.lifecycleHelper.onPause();
        paused = true;
    }
    @Override
    public void onResume() {
        // The lifecycle helper resumes first. After a real pause, the activity then finishes
        // itself.
        super.onResume();
        this.lifecycleHelper.onResume();
        if (paused) {
            this.finish();
        }
    }
    public void deinitSDK() {
        destroySDK();
    }
    /**
     * Because the static INSTANCE is cleared first, a second call does nothing until onCreate sets
     * it again. The countdown stops before the helper and the renderer surface are destroyed, and
     * the hook is called last.
     */
    private void destroySDK() {
        if (INSTANCE != null) {
            INSTANCE = null;
            this.targetDetectedTimerStop();
            this.lifecycleHelper.onDestroy();
            if (getGLRenderer() != null) {
                getGLRenderer().onSurfaceDestroyed();
            }
            this.onSDKDeinited();
        }
    }
    @Override
    public void onBackPressed() {
        // Back presses are ignored until the simulation is ready.
        if (!this.validSimulationState()) {
            return;
        }
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    OrientationEventListener getOrientationEventListener() {
        return orientationEventListener;
    }
    MirageView getGLView() {
        return glView;
    }
    void setGLView(MirageView glView) {
        this.glView = glView;
    }
    /**
     * Returns null until a GL view has been set.
     */
    MirageRenderer getGLRenderer() {
        if (glView != null) {
            return glView.getRenderer();
        }
        return null;
    }
    void onNativeCameraInit() {
        this.lifecycleHelper.initNativeCamera();
    }
    void onNativeCameraDeinit() {
        this.lifecycleHelper.deinitNativeCamera();
    }
    /**
     * Only the first camera initialization for this instance schedules the hook, posted 300 ms
     * later on the main looper.
     */
    void onCameraInitialized() {
        if (!cameraPresented) {
            cameraPresented = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                onCameraPresented();
            }, 300);
        }
    }
    public void setInitialGlobalExperienceData(Map<String, String> data) {
        if (!this.validSimulationState() || !this.anyExperienceAlive()) {
            return;
        }
        ArrayList<String> array = new ArrayList<>();
        for (String keyStr : data.keySet()) {
            String valueStr = data.get(keyStr);
            String pair = keyStr + "||" + valueStr;
            array.add(pair);
        }
        String joined = TextUtils.join("@@", array);
        this.getSimulation().setInitialGlobalData(joined);
    }
    /**
     * On each connectivity broadcast it takes a fresh isNetworkAvailable() reading on the
     * handler's thread, instead of reading the intent's extras. The result goes through the same
     * transition logic as the background check.
     */
    private class InternetBroadcastReceiver extends BroadcastReceiver {
        private final Handler handler; // Handler used to execute code on the UI thread
        public InternetBroadcastReceiver(Handler handler) {
            this.handler = handler;
        }
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                handler.post(() -> {
                    updateInternetConnectionStatus(isNetworkAvailable());
                });
            }
        }
    }
}
