// Stand-in for the AR engine, the native library behind MirageSimulation's native methods, which is
// not here: a Robolectric shadow keeping the little state the Java side asks back. Every native not
// written here does nothing and answers its type's default. configure always refuses, as a licence
// server does without a valid key, so AR init is never done.
package com.priralin.sdk.base;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MirageSimulation.class, isInAndroidSdk = false)
public class ShadowMirageSimulation {
    private boolean cameraInitialized;
    private boolean scanning;
    private String experienceId;

    @Implementation
    protected boolean configure(MirageActivity activity, int screenWidth, int screenHeight, int cameraWidth, int cameraHeight, String appId, String appKey, String appVersion, String currentRegionMark, String systemLanguage, String deviceModel, String deviceName, String apkPath, String localStoragePath, boolean draftsEnabled, boolean internetAccessibility, int orientationId) {
        return false;
    }

    @Implementation
    protected void nativeCameraInited() {
        cameraInitialized = true;
    }

    @Implementation
    protected void nativeCameraDeinited() {
        cameraInitialized = false;
    }

    @Implementation
    protected boolean cameraIsInitialized() {
        return cameraInitialized;
    }

    @Implementation
    protected void enterScanningMode() {
        scanning = true;
    }

    @Implementation
    protected void leaveScanningMode() {
        scanning = false;
    }

    /** Whether the engine is scanning the camera image for targets. */
    public boolean isScanning() {
        return scanning;
    }

    @Implementation
    protected void startExperienceWithId(String experienceId) {
        this.experienceId = experienceId;
    }

    @Implementation
    protected void removeCurrentExperience() {
        experienceId = null;
    }

    @Implementation
    protected void removeCurrentExperienceAndLeaveScanningMode() {
        experienceId = null;
        scanning = false;
    }

    /** The experience started by id is the one alive and running; nothing is detected by scanning here. */
    @Implementation
    protected boolean anyExperienceAlive() {
        return experienceId != null;
    }

    @Implementation
    protected boolean anyExperienceRunning() {
        return experienceId != null;
    }
}
