package com.priralin.sdk.base;

import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.ViewGroup;

import com.priralin.sdk.COASessionManager;
import com.priralin.sdk.utils.LicenseHelper;
import com.priralin.sdk.utils.VideoFrameUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Drives the engine through the activity's life: builds the GL view and the simulation,
 * configures the engine once the surface has a size, and opens and closes the device camera when
 * the engine asks for it. The engine runs only after configure accepts the app's licence.
 */
class MirageLifecycleHelper {
    /**
     * Size of the camera frames the engine is configured for and receives.
     */
    private static final int CAMERA_WIDTH = 640;
    private static final int CAMERA_HEIGHT = 480;

    private final MirageActivity activity;
    private volatile boolean arInitDone = false;
    private File documentsDir;
    private Camera camera = null;
    private VideoFrameUtils frameResizer = null;

    MirageLifecycleHelper(MirageActivity activity) {
        this.activity = activity;
    }

    /**
     * The view goes under everything else in the root view.
     */
    void onCreate() {
        MirageView view = new MirageView(this.activity);
        this.activity.setGLView(view);
        this.activity.getRootView().addView(view, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        File assetsDir = new File(this.activity.getFilesDir(), "assets");
        this.documentsDir = new File(this.activity.getFilesDir(), "documents");
        assetsDir.mkdirs();
        this.documentsDir.mkdirs();
        this.activity.setSimulation(new MirageSimulation(this.activity, this.activity.getSimulationObserver(),
                this.activity.getAssets(), this.activity.getPackageName(),
                assetsDir.getAbsolutePath(), this.documentsDir.getAbsolutePath()));
    }

    /**
     * GL thread. A new surface (e.g. after a pause) is passed on only to a configured engine.
     */
    void onSurfaceCreated() {
        if (this.arInitDone) {
            this.activity.getSimulation().onSurfaceCreated();
        }
    }

    /**
     * GL thread. Until the engine accepts configure, every new size tries it again; once it has,
     * the engine gets the session, the country region and its pending installs.
     */
    void onSurfaceChanged(int width, int height) {
        MirageSimulation simulation = this.activity.getSimulation();
        if (this.arInitDone) {
            simulation.onSurfaceChanged(width, height);
            return;
        }
        COASessionManager session = COASessionManager.getInstance(this.activity);
        String appVersion = "";
        try {
            appVersion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean accepted = simulation.configure(this.activity, width, height, CAMERA_WIDTH, CAMERA_HEIGHT,
                LicenseHelper.getAppId(), LicenseHelper.getAppKey(), appVersion, Locale.getDefault().getCountry(),
                this.activity.getCurrentLanguage(), Build.MODEL, Build.DEVICE,
                this.activity.getApplicationInfo().sourceDir, this.documentsDir.getAbsolutePath(),
                session.isDraftMode(), this.activity.isInternetAvailable(), this.activity.getCurrentOrientation());
        if (!accepted) {
            Log.sdk("Engine configuration refused");
            return;
        }
        simulation.setAuthenticationToken(session.getAuthenticationToken());
        this.arInitDone = true;
        // Location lookups need the main thread's looper.
        this.activity.runOnUiThread(() -> this.activity.setupCountryRegion());
        this.activity.loadingEnded();
    }

    void onResume() {
        if (this.activity.getOrientationEventListener().canDetectOrientation()) {
            this.activity.getOrientationEventListener().enable();
        }
        this.activity.registerReceivers();
        this.activity.checkInternetConnection();
        this.activity.getGLView().onResume();
        if (this.arInitDone) {
            this.activity.getSimulation().resume();
        }
    }

    /**
     * The camera is given back while paused, so other apps can use it.
     */
    void onPause() {
        if (this.arInitDone) {
            this.activity.getSimulation().pause();
        }
        this.activity.getGLView().onPause();
        this.deinitNativeCamera();
    }

    void onDestroy() {
        this.deinitNativeCamera();
        MirageSimulation simulation = this.activity.getSimulation();
        simulation.destroy();
        if (this.arInitDone) {
            simulation.stop();
            simulation.removeInstance();
        }
    }

    boolean isArInitDone() {
        return this.arInitDone;
    }

    /**
     * Opens the first back-facing camera and streams its NV21 preview frames to the engine, scaled
     * to the configured size when the camera can't deliver it. A device without such a camera, or
     * with the camera in use, leaves the engine without camera.
     */
    void initNativeCamera() {
        if (this.camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && this.camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    this.camera = Camera.open(id);
                } catch (RuntimeException e) {
                    Log.sdk("Camera not available: " + e.getMessage());
                    return;
                }
            }
        }
        if (this.camera == null) {
            return;
        }
        Camera.Parameters parameters = this.camera.getParameters();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == CAMERA_WIDTH && size.height == CAMERA_HEIGHT) {
                parameters.setPreviewSize(CAMERA_WIDTH, CAMERA_HEIGHT);
                this.camera.setParameters(parameters);
            }
        }
        Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
        this.frameResizer = previewSize.width == CAMERA_WIDTH && previewSize.height == CAMERA_HEIGHT ? null
                : new VideoFrameUtils(this.activity, previewSize.width, previewSize.height, CAMERA_WIDTH, CAMERA_HEIGHT);
        MirageSimulation simulation = this.activity.getSimulation();
        this.camera.setPreviewCallback((data, camera) -> {
            byte[] frame = this.frameResizer != null ? this.frameResizer.resize(data) : data;
            int lumaSize = CAMERA_WIDTH * CAMERA_HEIGHT;
            simulation.nativeCameraFrameReady(Arrays.copyOfRange(frame, 0, lumaSize),
                    Arrays.copyOfRange(frame, lumaSize, lumaSize + lumaSize / 2), CAMERA_WIDTH, CAMERA_HEIGHT);
        });
        try {
            // Preview frames need a target; nothing draws this texture.
            this.camera.setPreviewTexture(new SurfaceTexture(0));
            this.camera.startPreview();
        } catch (Exception e) {
            Log.sdk("Camera preview failed: " + e.getMessage());
            this.camera.release();
            this.camera = null;
            return;
        }
        simulation.nativeCameraInited();
    }

    void deinitNativeCamera() {
        if (this.camera == null) {
            return;
        }
        this.camera.setPreviewCallback(null);
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
        this.activity.getSimulation().nativeCameraDeinited();
    }
}
