/*
 * The home screen offers a settings button, a scan button and a map button, and it opens
 * ScanActivity or MapActivity only after the needed permissions and an ARCore check. A scan tap
 * checks camera permission; a map tap checks location first and then camera. The pending flags and
 * initialExperienceId record what was asked for, so that when the asynchronous ARCore check ends,
 * startExperience or goToPendingScreen opens it. When the check ends as installed, unsupported or
 * failed, readyToInitCOA is set and later taps skip it. onResume reruns the check whenever camera
 * permission is held.
 */
package com.priralin.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.sdk.PriraLinUtils;
import com.priralin.utils.PermissionHelper;

public class HomeActivity extends AppCompatActivity  {

    // Extra key carrying the id of an experience to launch once AR is ready
    public static final String INTENT_INITIAL_EXPERIENCE = "com.priralin.initialExperience";

    /**
     * Callback for the latest camera or location request. Each check overwrites it just before
     * prompting, and onRequestPermissionsResult calls whichever one is stored.
     */
    private PermissionHelper.OnPermissionRequested onPermissionRequested;

    // Set when the user accepted to install ARCore, so the next check only verifies the installation
    private boolean arcorePendingInstall = false;
    /**
     * True once an ARCore check has ended as installed, unsupported or failed. Scan and map taps
     * then open their screen directly. A declined install or a failed install check leaves it
     * false, so the next tap checks again.
     */
    private boolean readyToInitCOA = false;
    /**
     * True while a support or install check runs. showARCoreDialog reads it to hold back a second
     * dialog when retry is false.
     */
    private boolean checkingARCore = false;
    /**
     * Only the supported(true) callback sets this. It is forwarded to ScanActivity as the initial
     * arcore extra, so an unsupported device or a failed check passes false.
     */
    private boolean arCoreInstalled = false;

    // Experience to launch when this activity is started with INTENT_INITIAL_EXPERIENCE
    private String initialExperienceId = null;

    // Flag used by startVuforiaScan clickListener to start ScanActivity
    // Used if permission has been asked. When permission is granted, bring user to ScanActivity
    private boolean pendingGoToScan = false;
    // Flag used by goToMap clickListener to start MapActivity
    private boolean pendingGoToMap = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);



        // Only the launch intent is read here; intents delivered to the running activity arrive
        // through onNewIntent.
        if (getIntent().hasExtra(INTENT_INITIAL_EXPERIENCE))
            this.initialExperienceId = getIntent().getStringExtra(INTENT_INITIAL_EXPERIENCE);


        // The settings icon opens EditorSettingsActivity with no permission or ARCore check.
        ImageView imgSettings = findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettings();

            }
        });
        imgSettings.setVisibility(View.VISIBLE);

        ImageView homeScanButton = findViewById(R.id.homeScanButton);

        homeScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVuforiaScan();
            }
        });
        homeScanButton.setVisibility(View.VISIBLE);

        findViewById(R.id.homeMasksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMap();
            }
        });
        homeScanButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Update the intent with new this received intent
        if (intent.hasExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE)) {
            // onResume follows onNewIntent. When camera permission is held, it runs the ARCore
            // check that then launches this experience.
            initialExperienceId = intent.getStringExtra(INTENT_INITIAL_EXPERIENCE);
            // Remove it from the intent to consume only once
            intent.removeExtra(HomeActivity.INTENT_INITIAL_EXPERIENCE);
        }

    }

    /**
     * Start an Experience defined by this.initialExperienceId
     */
    private void startExperience() {
        // CLEAR_TOP reuses a ScanActivity already in the task and finishes the activities above
        // it. The back extra is set to true only on this path, not when opening a plain scan.
        Intent intent = new Intent(this, ScanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.priralin.initial.experience.id", this.initialExperienceId);
        intent.putExtra("com.priralin.initial.back",true);
        intent.putExtra("com.priralin.initial.arcore", this.arCoreInstalled);
        startActivity(intent);
        // Clearing the id and both pending flags stops the check from the next onResume from
        // launching the experience again or opening a queued screen.
        this.initialExperienceId = null;
        this.pendingGoToScan = this.pendingGoToMap = false;
    }

    /**
     * If both flags are set, the map wins and both are cleared.
     */
    private void goToPendingScreen() {
        if (this.pendingGoToMap) {
            pendingGoToMap = pendingGoToScan = false;
            startActivity(new Intent(this, MapActivity.class));
        } else if (this.pendingGoToScan) {
            pendingGoToScan = false;
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("com.priralin.initial.arcore", this.arCoreInstalled);
            startActivity(intent);
        }
    }

    private void startSettings() {
        startActivity(new Intent(this, EditorSettingsActivity.class));
    }

    // Check permission, arcore and then make Intent to ScanActivity or show a Dialog
    private void startVuforiaScan() {
        // This is set before the check so that, if a permission prompt or the ARCore check delays
        // the launch, goToPendingScreen still knows a scan was requested.
        this.pendingGoToScan = true;

        checkCameraPermissionAndContinue(new PermissionHelper.OnPermissionRequested() {
            @Override
            public void onPermissionGranted() {
                // readyToInitCOA is true when an earlier check has ended, so ScanActivity opens
                // without another check.
                if (readyToInitCOA) {
                    pendingGoToScan = false;
                    Intent intent = new Intent(HomeActivity.this, ScanActivity.class);
                    intent.putExtra("com.priralin.initial.arcore", arCoreInstalled);
                    startActivity(intent);
                } else
                    startARCoreCheckFlow();
            }
            @Override
            public void onPermissionDenied() {
                // Clearing the flag on denial keeps a later ARCore check from opening the scan
                // screen unasked.
                pendingGoToScan = false;
            }
        });

    }

    /**
     * pendingGoToMap is set only after location is granted. If location is denied, nothing happens
     * and no flag changes.
     */
    private void goToMap() {
        // Check Location PermisionGranted
        checkLocationPermissionAndContinue(new PermissionHelper.OnPermissionRequested() {
            @Override
            public void onPermissionGranted() {
                pendingGoToMap = true;
                // This inner check replaces the stored callback, so the camera result is delivered
                // to this inner listener and not to the location one.
                checkCameraPermissionAndContinue(new PermissionHelper.OnPermissionRequested() {
                    @Override
                    public void onPermissionGranted() {
                        if (readyToInitCOA) {
                            pendingGoToMap = false;
                            startActivity(new Intent(HomeActivity.this, MapActivity.class));
                        } else
                            startARCoreCheckFlow();
                    }
                    @Override
                    public void onPermissionDenied() {
                        pendingGoToMap = false;
                    }
                });
            }
            @Override
            public void onPermissionDenied() {
            }
        });
    }

    public void checkCameraPermissionAndContinue(PermissionHelper.OnPermissionRequested onPermissionRequested) {
        // When a prompt is needed, the callback is stored and runs later from
        // onRequestPermissionsResult. Otherwise it runs at once, before this method returns.
        if (PermissionHelper.needsToRequestCameraPermissions(this)) {
            this.onPermissionRequested = onPermissionRequested;
            PermissionHelper.requestCameraPermission(this);
        }
        else {
            // Permission is Granted
            onPermissionRequested.onPermissionGranted();
        }
    }

    public void checkLocationPermissionAndContinue(PermissionHelper.OnPermissionRequested onPermissionRequested) {
        if (PermissionHelper.needsToRequestLocationPermissions(this)) {
            this.onPermissionRequested = onPermissionRequested;
            PermissionHelper.requestLocationPermission(this);
        }
        else {
            // Permission is Granted
            onPermissionRequested.onPermissionGranted();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with no entries, as Android returns for an interrupted request, or with several
        // entries, is ignored, and no stored callback runs.
        if (grantResults.length != 1) {
            return;
        }
        int grantResult = grantResults[0];
        // Each check stores its callback right before requesting, so the callback held here is the
        // one for this request code unless another request replaced it in between.
        switch (requestCode) {
            case PermissionHelper.PRIRALIN_PERMISSION_CAMERA_REQUEST:
                if (grantResult == PackageManager.PERMISSION_GRANTED) {

                    // The callback itself starts the ARCore check when readyToInitCOA is false.
                    if (onPermissionRequested != null) {
                        onPermissionRequested.onPermissionGranted();
                    }

                }
                else {
                    if (onPermissionRequested != null)
                        onPermissionRequested.onPermissionDenied();
                }
                break;

            case PermissionHelper.PRIRALIN_PERMISSION_LOCATION_REQUEST:
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    if (onPermissionRequested != null)
                        onPermissionRequested.onPermissionGranted();
                } else
                    if (onPermissionRequested != null)
                        onPermissionRequested.onPermissionDenied();
                break;
        }
    }

    /**
     * The ARCore check has two paths. Right after the user accepted an install, it only verifies
     * the install. Otherwise it asks whether the device supports ARCore and whether ARCore is
     * installed.
     */
    private void startARCoreCheckFlow() {

        // arcorePendingInstall is set by checkARCoreAvailability(true), so the first check after
        // the Install tap, such as the one onResume runs on return, verifies with
        // userRequestedInstall false.
        if (this.arcorePendingInstall) {
            // If pending install, then check only
            this.arcorePendingInstall = false;
            checkARCoreAvailability(false);
        } else {
            this.checkingARCore = true;

            // On supported(false) the dialog is shown with retry set to true. It therefore appears
            // even though checkingARCore is still true.
            PriraLinUtils.checkARCoreSupported(this, new PriraLinUtils.ARCoreSupportedCallback() {

                // Check if we can initialize arcore
                @Override
                public void supported(boolean isInstalled) {
                    if (isInstalled) {
                        arCoreInstalled = true;
                        readyToInitCOA = true;
                        checkingARCore = false;
                        if (initialExperienceId != null)
                            startExperience();
                        else
                            goToPendingScreen();
                    } else {
                        showARCoreDialog(true);
                    }
                }

                @Override
                public void notSupported() {
                    // On an unsupported device the app still becomes ready and launches without
                    // ARCore. arCoreInstalled stays false, so ScanActivity receives false.
                    readyToInitCOA = true;
                    checkingARCore = false;

                    if (initialExperienceId != null)
                        startExperience();
                    else
                        goToPendingScreen();

                }

                @Override
                public void error() {
                    // A failed support check ends the same way as an unsupported device.
                    readyToInitCOA = true;
                    checkingARCore = false;

                    if (initialExperienceId != null)
                        startExperience();
                    else
                        goToPendingScreen();

                }
            });
        }
    }


    // Check arcore if permission has been granted
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, even when readyToInitCOA is already true. With no pending
        // flag and no experience id, goToPendingScreen does nothing.
        if (!PermissionHelper.needsToRequestCameraPermissions(this)) {
            startARCoreCheckFlow();
        } else {
            // Without camera permission, the prompt appears here only when an experience id is
            // waiting. Otherwise the permission is requested when the user taps scan or map.
            if (initialExperienceId != null)
                PermissionHelper.requestCameraPermission(this);

        }
    }


    /**
     * userRequestedInstall true marks the install as pending, so the next startARCoreCheckFlow
     * only verifies it. installRequested does nothing here; the flow resumes through onResume.
     */
    private void checkARCoreAvailability(boolean userRequestedInstall) {
        this.checkingARCore = true;
        if (userRequestedInstall)
            this.arcorePendingInstall = true;
        PriraLinUtils.handleARCoreInstallIfNeeded(this, userRequestedInstall, new PriraLinUtils.ARCoreAvailabilityCallback() {
            @Override
            public void installRequested() {
            }

            @Override
            public void installed() {
                // This ends the same way as supported(true), except that arCoreInstalled is not
                // set here, so ScanActivity gets its current value.
                readyToInitCOA = true;
                checkingARCore = false;
                if (initialExperienceId != null)
                    startExperience();
                else
                    goToPendingScreen();
            }

            @Override
            public void userDeclinesInstallation() {
                // Only checkingARCore is cleared. readyToInitCOA stays false, so the next scan or
                // map tap runs the check again.
                checkingARCore = false;
            }

            @Override
            public void error() {
                checkingARCore = false;
            }
        });

    }

    // Check ARCore is installed
    // Only show if it is not currently checking ARCore
    // A second time in a short time maybe arcorePendingInstall still true when checkingARCore is false
    private void showARCoreDialog(boolean retry) {

        // The support check passes retry as true and skips the guard. With retry false, the dialog
        // appears only when no install is pending and no check is running.
        if (retry || (!this.arcorePendingInstall && !this.checkingARCore)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(getResources().getString(R.string.arcore_dialog_title))
                    .setMessage(getResources().getString(R.string.arcore_dialog_description))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.arcore_dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves readyToInitCOA false and the pending flags as they
                            // are, so the next ARCore check that ends can still open the queued
                            // screen.
                            checkingARCore = false;
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.arcore_dialog_install), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Install starts the install check with userRequestedInstall true.
                            // That sets arcorePendingInstall for the verification after returning.
                            checkARCoreAvailability(true);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
