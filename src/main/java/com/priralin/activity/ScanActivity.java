/*
 * Drives the camera scanning screen built on PriraLinActivity: it lays out the overlay UI, reacts
 * to the base activity's scanning, tracking, ground-plane, network and screenshot callbacks, and
 * swaps buttons, overlays and dialogs to match. An experience can be requested up front through
 * intent extras or later through startNewExperience. Its id waits in initialExperienceId until
 * camera presentation, a network recovery or an experience stop manages to start it. The flags
 * backAfterClose and dontFollowTrackable, together with currentExperienceSource, decide whether
 * the back arrow or the close cross is shown and whether losing the target swaps them. The shutter
 * button takes a watermarked screenshot on tap and records video while held, and an experience
 * active at pause time is relaunched in a fresh ScanActivity once the SDK reports deinit.
 */
package com.priralin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.priralin.R;
import com.priralin.domain.Experience;
import com.priralin.domain.managers.ExperienceManager;
import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.COASessionManager;
import com.priralin.sdk.PriraLinActivity;
import com.priralin.sdk.utils.BitmapUtils;
import com.priralin.utils.ErrorHandlerHelper;
import com.priralin.utils.ImageHelper;
import com.priralin.utils.UIHelper;
import com.priralin.utils.VideoRecordingHelper;
import com.rd.Orientation;
import com.rd.PageIndicatorView;

import java.lang.ref.WeakReference;

public class ScanActivity extends PriraLinActivity implements CameraTourPageFragment.Callback {

    /**
     * Intent extra keys read in onCreate; the experience id key is also written by onSDKDeinited
     * when it relaunches this screen.
     */
    public static final String INTENT_EXTRA_INITIAL_EXPERIENCE_ID = "com.priralin.initial.experience.id";
    public static final String INTENT_EXTRA_BACK_AFTER_CLOSE = "com.priralin.initial.back";
    public static final String INTENT_EXTRA_ARCORE_INSTALLED = "com.priralin.initial.arcore";
    /**
     * Values for currentExperienceSource: "Experience" marks a switch requested through
     * startNewExperience, and "History" tags relaunches sent from onSDKDeinited.
     */
    public static final String COA_SCHEME_EXPERIENCE_SOURCE = "Experience";
    public static final String COA_SCHEME_EXPERIENCE_SOURCE_HISTORY = "History";
    // Variables for GroundPlaneTour
    private static final int GROUND_PLANE_MAX_TOUR_TIMES = 3;
    /**
     * Preference key under which updateGroundPlaneHintShown counts how often the ground-plane tour
     * was shown; needsToShowGroundPlaneHint compares it with GROUND_PLANE_MAX_TOUR_TIMES.
     */
    private static final String GROUND_PLANE_TOUR_TIMES = "com.priralin.prefrences.groundPlaneTourTimess";
    /**
     * Argument values for transitionForCloseButtons, naming which of the back and close buttons
     * fades out and which fades in.
     */
    private static final int TRANSITION_FROM_CLOSE_TO_EXPERIENCE_CLOSE = 0;
    private static final int TRANSITION_FROM_EXPERIENCE_CLOSE_TO_CLOSE = 1;
    /**
     * Width in pixels of the default display, measured once in createView.
     */
    public int screenWidth;
    private ImageView btnSwitchCamera;
    private ImageView draftModeIndicator;
    private ImageView btnBack;
    private ImageView btnCloseExperience;
    private RelativeLayout layout;
    private ImageView dialogClose, dialogIcon, dialogCloseBackground;
    private TextView dialogMessageTitle, dialogMessageDescription;
    private RelativeLayout dialogLayout;
    private RelativeLayout btnScreenshotContainer;
    private View btnScreenshot;
    private FrameLayout pnlFlash;
    /**
     * Torch state used by the flash button to toggle; kept in step by turnOnFlash and
     * turnOffFlash.
     */
    private boolean flashIsOn;
    private ImageView btnFlash;
    /**
     * Allows one vibration per detection; onExperienceDetected clears it and onExperienceStopped
     * sets it again when no pending experience gets started.
     */
    private boolean vibrateEnable = true;
    private boolean currentCameraIsBack = true;
    /**
     * Set when a screenshot is requested, so the next onResume plays the long flash effect and
     * then clears it.
     */
    private boolean screenshotInProgress = false;
    /**
     * Null or COA_SCHEME_EXPERIENCE_SOURCE; while it holds the latter showContentScreen does not
     * auto-start the pending experience, and onScanningModeDisabled resets it to null.
     */
    private String currentExperienceSource = null;
    // Pre-scan properties
    private String initialExperienceId = null;
    /**
     * When true, closing an experience finishes the activity instead of returning to scanning, and
     * only the back arrow is offered.
     */
    private boolean backAfterClose = false;
    private COAExperienceInfo currentExperienceInfo = null;
    /**
     * When true, losing the tracked target no longer swaps in the close button; set for 360 and
     * positional experiences and for ones requested by source or opened with backAfterClose.
     */
    private boolean dontFollowTrackable = false;
    /**
     * While true, onGroundPlaneFound and onGroundPlaneLost leave the overlay alone so the tour is
     * not covered.
     */
    private boolean showingGroundPlaneHint = false;
    private boolean isARCoreInstalled = false;
    /**
     * Set by onPause when an experience is active; onSDKDeinited then relaunches that experience.
     */
    private boolean restartCurrentExperience = false;

    /**
     * Created at the end of createView; the shutter button's click, long-click and touch listeners
     * all depend on it.
     */
    private VideoRecordingHelper recordingHelper;
    private CircularProgressIndicator screenshotProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both extras are optional; without them scanning starts normally once onCameraPresented
        // is called.
        if (getIntent() != null) {
            if (getIntent().hasExtra(INTENT_EXTRA_INITIAL_EXPERIENCE_ID))
                this.initialExperienceId = getIntent().getStringExtra(INTENT_EXTRA_INITIAL_EXPERIENCE_ID);
            if (getIntent().hasExtra(INTENT_EXTRA_BACK_AFTER_CLOSE))
                this.backAfterClose = getIntent().getBooleanExtra(INTENT_EXTRA_BACK_AFTER_CLOSE, false);
        }

        isARCoreInstalled = getIntent().getBooleanExtra(INTENT_EXTRA_ARCORE_INSTALLED, false);
        // Mode 0 when the screen was opened to show one experience and go back;
        // onExperienceStarted records scan history only when the mode is not 0.
        setTargetMode(this.backAfterClose ? 0 : 1);
        createView();
    }

    /**
     * False on Android 9 (API 28) when ARCore is installed, or when the device lacks a camera
     * flash; for example API 28 with ARCore gives false even with flash hardware.
     */
    private boolean supportsFlashlight() {
        return !(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isARCoreInstalled) &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
        
    /**
     * The window's content frame, which createView fills with the inflated layout.
     */
    private ViewGroup getView() {
        return this.findViewById(android.R.id.content);
    }

    private void createView() {

        ViewGroup view = this.getView();
        // Inflated without a parent, so layout params are set by hand before the layout is added
        // to the content frame.
        this.layout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.activity_camera, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        this.layout.setLayoutParams(params);
        view.addView(this.layout);

        this.flashIsOn = false;
        this.btnFlash = this.layout.findViewById(R.id.imgFlash);
        // Without flash support the button gets no listener and is only dimmed.
        if (supportsFlashlight()) {
            this.btnFlash.setOnClickListener(view1 -> {
                if (flashIsOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
            });
        } else {
            this.btnFlash.setAlpha(0.6f);
        }

        // make switch camera non clickable if device doesn't have the front one
        this.btnSwitchCamera = this.layout.findViewById(R.id.imgSwitchCamera);
        // Without a front camera the button gets no listener; starting at alpha 0 lets
        // fadeInWithZoom in showIconsWithExperience animate it into view.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            this.btnSwitchCamera.setAlpha(0f); // set as invisible to make animation
            this.btnSwitchCamera.setOnClickListener(view1 -> doSwitchCam());
            this.btnSwitchCamera.setVisibility(View.GONE);
        }

        this.btnCloseExperience = this.layout.findViewById(R.id.imgCloseExperience);
        this.btnCloseExperience.setClickable(true);
        this.btnCloseExperience.setAlpha(0f); // set as invisible to make animation
        this.btnCloseExperience.setOnClickListener((View view1) -> {
            turnOffFlash();
            // With backAfterClose the whole screen closes; otherwise only the experience is
            // removed so scanning can go on.
            if (this.backAfterClose) {
                finish();
            } else {
                removeCurrentExperience();
                // hide ground plane overlay, shown when position tracking lost
                this.findViewById(R.id.overlayGroundPlane).setVisibility(View.GONE);
            }

        });
        this.btnCloseExperience.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.btnBack = this.layout.findViewById(R.id.imgBack);
        this.btnBack.setOnClickListener(view1 -> finish());

        this.btnScreenshotContainer = this.layout.findViewById(R.id.imgScreenshotContainer);
        this.btnScreenshot = this.layout.findViewById(R.id.imgScreenshot);
        this.pnlFlash = this.layout.findViewById(R.id.pnlFlash);
        this.btnScreenshotContainer.setOnClickListener(
                view1 -> {
                    // A tap while recording stops the recording instead of taking a screenshot.
                    if (recordingHelper.isRecording()) {
                        recordingHelper.stopVideoRecording();
                    } else {
                        takeScreenshotAfterFlashEffect();
                    }
                }
        );

        this.btnScreenshotContainer.setOnLongClickListener(
                view1 -> {
                    // Returning true consumes the long press so no click follows it; a long press
                    // during an active recording is ignored.
                    if (recordingHelper.isRecording()) {
                        return true;
                    }
                    recordingHelper.startVideoRecording("PriraLin_capture", 1.0f);
                    return true;
                }
        );

        this.btnScreenshotContainer.setOnTouchListener((view1, motionEvent) -> {
            // The view's own touch handling is run by hand so click and long-click still fire
            // although this listener returns true; lifting the finger ends a recording started by
            // the long press.
            view1.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (recordingHelper.isRecording()) {
                    recordingHelper.stopVideoRecording();
                }
            }
            return true;
        });

        this.dialogLayout = this.layout.findViewById(R.id.dialogLayout);
        this.dialogMessageDescription = this.layout.findViewById(R.id.dialogMessageDescription);
        this.dialogMessageTitle = this.layout.findViewById(R.id.dialogMessageTitle);
        this.dialogIcon = this.layout.findViewById(R.id.dialogIcon);
        this.dialogCloseBackground = this.layout.findViewById(R.id.dialogCloseBackground);
        this.dialogClose = this.layout.findViewById(R.id.dialogClose);
        this.screenshotProgress = this.layout.findViewById(R.id.recording_progress_bar);

        this.dialogClose.setOnClickListener((View view1) -> this.hideDialog());

        // All action buttons start hidden; showContentScreen and the experience callbacks reveal
        // them later.
        this.btnFlash.setVisibility(View.GONE);
        this.btnSwitchCamera.setVisibility(View.GONE);
        this.btnScreenshotContainer.setVisibility(View.INVISIBLE);
        this.btnCloseExperience.setVisibility(View.GONE);

        // set manual turn on scanning mode listener
        this.layout.findViewById(R.id.btnScannerEnable).setOnClickListener((View view1) -> {
            enableScanningMode();
            hideScannerDisabled();
        });

        // Hands the base activity a custom action listener built with this activity as both
        // arguments.
        this.setActionListener(new PriraLinCustomActionListener(this, this));
        this.draftModeIndicator = view.findViewById(R.id.imgDraftMode);
        this.showDraftModeIndicator();
        // Shows the loading screen or the content screen depending on whether the camera is
        // already initialized.
        this.updateCurrentScreen();

        // Returns an empty label so the recording indicator shows progress without any text.
        this.screenshotProgress.setProgressTextAdapter(progress -> "");
        this.recordingHelper = new VideoRecordingHelper(this, this.btnScreenshot, this.screenshotProgress);
    }

    /**
     * Counts the tour as shown before displaying it, so a tour dismissed early still uses one of
     * the three showings; the main content fades out and the ground-plane tile stays hidden until
     * groundPlaneHintEnded.
     */
    private void setupGroundPlaneHint() {
        this.updateGroundPlaneHintShown();
        this.showingGroundPlaneHint = true;

        this.hideLayoutsBeforeGroundPlaneHint();

        UIHelper.fadeIn(this.findViewById(R.id.tourContainer));
        final ViewPager viewPager = this.findViewById(R.id.tour_viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Each page gets its own callback that ends the tour; pages recreated by the
                // system reach onTourEnded instead.
                CameraTourPageFragment.Callback listener = () -> groundPlaneHintEnded();
                return CameraTourPageFragment.newInstance(position, listener);
            }

            @Override
            public int getCount() {
                // The tour limit constant also serves as the page count, so the tour has three
                // pages.
                return GROUND_PLANE_MAX_TOUR_TIMES;
            }
        });
        viewPager.setCurrentItem(0);
        PageIndicatorView pageIndicatorView = this.findViewById(R.id.indicator);
        pageIndicatorView.setViewPager(viewPager);
        pageIndicatorView.setOrientation(Orientation.HORIZONTAL);
        pageIndicatorView.setUnselectedColor(ContextCompat.getColor(this, R.color.light_gray));
        pageIndicatorView.setSelectedColor(ContextCompat.getColor(this, R.color.white));

        this.setGroundPlaneTileHidden(true);
    }

    /**
     * Ends the tour for the pages that the system re-created, which have lost their own callback.
     */
    @Override
    public void onTourEnded() {
        this.groundPlaneHintEnded();
    }

    /**
     * The flag is cleared first because onGroundPlaneFound and onGroundPlaneLost ignore calls
     * while it is set; the current plane state is then replayed so the overlay matches the
     * session.
     */
    private void groundPlaneHintEnded() {
        this.showingGroundPlaneHint = false;
        UIHelper.fadeOut(this.findViewById(R.id.tourContainer));
        this.showLayoutsAfterGroundPlaneHint();

        this.setGroundPlaneTileHidden(false);

        if (this.anyCurrentGroundPlaneFound()) {
            this.onGroundPlaneFound();
        } else {
            this.onGroundPlaneLost();
        }
    }

    private void hideLayoutsBeforeGroundPlaneHint() {
        View mainContainerContent = this.layout.findViewById(R.id.mainContainerContent);
        UIHelper.fadeOut(mainContainerContent);
    }

    private void showLayoutsAfterGroundPlaneHint() {
        View mainContainerContent = this.layout.findViewById(R.id.mainContainerContent);
        UIHelper.fadeIn(mainContainerContent);
    }

    /**
     * Reads the count from the package-named preferences and writes it back plus one; apply stores
     * it asynchronously.
     */
    private void updateGroundPlaneHintShown() {
        //User has seen ground plane tip
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int gpTourTimes = preferences.getInt(GROUND_PLANE_TOUR_TIMES, 0);
        editor.putInt(GROUND_PLANE_TOUR_TIMES, gpTourTimes + 1);
        editor.apply();
    }

    /**
     * True while fewer than three tours were shown: stored counts 0, 1 and 2 give true, 3 and
     * above give false.
     */
    private boolean needsToShowGroundPlaneHint() {
        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int gpTourTimes = preferences.getInt(GROUND_PLANE_TOUR_TIMES, 0);
        return (gpTourTimes < GROUND_PLANE_MAX_TOUR_TIMES);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is refreshed only when no experience is running, so a running experience
        // keeps its controls.
        if (!this.anyExperienceRunning()) {
            this.updateCurrentScreen();
        }

        // Returning from the share screen opened by onScreenshotReady resumes here with the flag
        // still set, which plays a 1500 ms flash once.
        if (this.screenshotInProgress) {
            ImageHelper.displayFlashVisualEffectOnViewWithDuration(this.pnlFlash, 1500);
            this.screenshotInProgress = false;
        }
    }

    @Override
    public void onPause() {
        // The torch is switched off whenever the screen goes to the background.
        this.turnOffFlash();
        if (!this.anyExperienceRunning()) {
            this.showIconsWithoutExperience();
            this.hideScannerDisabled();
        }
        // Marks the active experience for relaunch once onSDKDeinited is called.
        if (this.currentExperienceInfo != null) {
            this.restartCurrentExperience = true;
        }
        super.onPause();
    }

    /**
     * Shows the overlay with the no-plane icon, title and text telling the user no surface is
     * found; skipped while the tour is showing.
     */
    @Override
    public void onGroundPlaneLost() {
        if (!this.showingGroundPlaneHint) {
            View overlayGroundPlane = this.findViewById(R.id.overlayGroundPlane);
            overlayGroundPlane.setVisibility(View.VISIBLE);

            View icon = this.findViewById(R.id.groundPlaneIcon);
            icon.setVisibility(View.VISIBLE);

            TextView tvDesc = this.findViewById(R.id.groundPlaneText);
            tvDesc.setText(this.getResources().getString(R.string.ground_plane_no_plane));

            TextView tvTitle = this.findViewById(R.id.groundPlaneTextTitle);
            tvTitle.setText(this.getResources().getString(R.string.ground_plane_no_plane_title));
        }
    }

    /**
     * Reuses the same overlay with the icon hidden, the found text and an empty title; it stays up
     * until onAnchorPointCreated or the close button hides it.
     */
    @Override
    public void onGroundPlaneFound() {
        if (!this.showingGroundPlaneHint) {
            View overlayGroundPlane = this.findViewById(R.id.overlayGroundPlane);
            overlayGroundPlane.setVisibility(View.VISIBLE);

            View icon = this.findViewById(R.id.groundPlaneIcon);
            icon.setVisibility(View.GONE);

            TextView tvDesc = this.findViewById(R.id.groundPlaneText);
            tvDesc.setText(this.getResources().getString(R.string.ground_plane_plane_found));

            TextView tvTitle = this.findViewById(R.id.groundPlaneTextTitle);
            tvTitle.setText("");
        }
    }

    /**
     * Positional experiences get the screenshot button only here; other types get it in
     * showIconsWithExperience.
     */
    @Override
    public void onAnchorPointCreated() {
        View overlayGroundPlane = this.findViewById(R.id.overlayGroundPlane);
        overlayGroundPlane.setVisibility(View.GONE);

        // Show screenshot button only after AnchorPositional created.
        if (this.currentExperienceInfo != null && this.currentExperienceInfo.type == COAExperienceInfo.ExperienceType.POSITIONAL) {
            UIHelper.fadeIn(this.btnScreenshotContainer);
        }
    }

    @Override
    public void onScanningModeDisabled() {
        this.hideDialog();
        View scanningOverlay = this.findViewById(R.id.scanningOverlay);
        UIHelper.fadeOut(scanningOverlay);

        // An experience requested through startNewExperience or a back-after-close launch must not
        // depend on the target, so trackable loss stops swapping buttons.
        if ((this.currentExperienceSource != null && this.currentExperienceSource.equals(COA_SCHEME_EXPERIENCE_SOURCE)) || this.backAfterClose) {
            this.dontFollowTrackable = true;
        }
        // Read before the source is cleared; when no target is found and trackables are not
        // followed, the fitting back or close control is shown at once.
        boolean currentTrackableFound = this.anyCurrentTrackable();
        this.currentExperienceSource = null;

        // hide back button (in head) after scanner disabled
        UIHelper.fadeOut(this.btnBack);

        if (!currentTrackableFound && this.dontFollowTrackable) {
            // Show correct close button after disabling scanner
            if (this.backAfterClose) {
                this.btnCloseExperience.setAlpha(0f);
                this.btnCloseExperience.setVisibility(View.GONE);
                UIHelper.fadeIn(this.btnBack);

            } else {
                this.btnBack.setAlpha(0f);
                this.btnBack.setVisibility(View.GONE);
                UIHelper.fadeIn(this.btnCloseExperience);
            }
        }
    }

    @Override
    public void onExperienceDetected(String experienceId) {
        View scanningOverlay = this.findViewById(R.id.scanningOverlay);
        UIHelper.fadeOut(scanningOverlay);

        // Only the first detection vibrates, for 400 ms, until onExperienceStopped re-arms the
        // flag.
        if (this.vibrateEnable) {
            this.vibrateEnable = false;
            Vibrator vi = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vi.vibrate(400);
        }
    }

    /**
     * For target-bound experiences, losing the target shows the close cross at once without
     * animation, and onTrackableFound fades it out again.
     */
    @Override
    public void onTrackableLost() {
        if (this.anyExperienceDetected() && !this.dontFollowTrackable) {
            this.btnBack.setAlpha(0f);
            this.btnBack.setVisibility(View.GONE);
            this.btnCloseExperience.setAlpha(1f);
            this.btnCloseExperience.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackableFound() {
        if (this.anyExperienceDetected()) {
            UIHelper.fadeOut(this.btnCloseExperience);
        }
    }

    @Override
    public void onExperienceStarted(COAExperienceInfo experienceInfo, boolean isExperienceSourceChanged) {
        // Stored before showIconsWithExperience runs, because that method reads its type.
        this.currentExperienceInfo = experienceInfo;
        // 360 and positional experiences are not bound to a target, so trackable loss must not
        // swap their buttons.
        if (this.currentExperienceInfo.type == COAExperienceInfo.ExperienceType.PRIRALIN_360 ||
                this.currentExperienceInfo.type == COAExperienceInfo.ExperienceType.POSITIONAL) {
            this.dontFollowTrackable = true;
        }
        this.hideScannerDisabled();
        // Records the scan: the stored experience is looked up by id, created from the info if
        // absent, stamped with the scan date and saved.
        if (getTargetMode() != 0) {
            Experience experience = ExperienceManager.getInstance().getExperience(experienceInfo.id);
            if (experience == null) {
                experience = new Experience(experienceInfo);
                ExperienceManager.getInstance().addExperience(experience);
            }
            experience.updateLastScanDate();
            ExperienceManager.getInstance().saveExperiences();
        }

        this.showIconsWithExperience(experienceInfo.designedForFrontCamera);
        this.hideDialog();
        this.onExperienceSourceChanged(isExperienceSourceChanged);

        // backAfterClose takes precedence over dontFollowTrackable, so the back arrow is shown
        // even for 360 or positional experiences.
        if (this.backAfterClose) {
            // only back button (with arrow in the head)
            this.btnCloseExperience.setAlpha(0f);
            this.btnCloseExperience.setVisibility(View.GONE);
            UIHelper.fadeIn(this.btnBack);
        } else if (this.dontFollowTrackable) {
            // only close button (with cross in the head)
            this.btnBack.setAlpha(0f);
            this.btnBack.setVisibility(View.GONE);
            UIHelper.fadeIn(this.btnCloseExperience);
        }

        // Show tip when detecting type of POSITIONAL experience.
        if (this.currentExperienceInfo.type == COAExperienceInfo.ExperienceType.POSITIONAL) {
            // Positional experiences show the tour for the first three starts, and after that the
            // no-plane overlay right away.
            if (this.needsToShowGroundPlaneHint()) {
                this.setupGroundPlaneHint();
            } else {
                this.onGroundPlaneLost();
            }
        }
    }

    /**
     * Returning to scanning always restores the back arrow and hides the capture and camera-switch
     * buttons.
     */
    @Override
    public void onScanningModeEnabled() {
        View scanningOverlay = this.findViewById(R.id.scanningOverlay);
        UIHelper.fadeIn(scanningOverlay);
        UIHelper.fadeOut(this.btnScreenshotContainer);
        UIHelper.fadeOut(this.btnSwitchCamera);
        this.hideScannerDisabled();

        this.btnCloseExperience.setAlpha(0f);
        this.btnCloseExperience.setVisibility(View.GONE);
        UIHelper.fadeIn(this.btnBack);
    }

    @Override
    public void onSDKDeinited() {
        // restart the experience that was running when the activity was paused
        if (this.restartCurrentExperience && this.currentExperienceInfo != null) {
            Intent intent = new Intent(ScanActivity.this, ScanActivity.class);
            intent.putExtra(ScanActivity.INTENT_EXTRA_INITIAL_EXPERIENCE_ID, this.currentExperienceInfo.id);
            intent.putExtra(COA_SCHEME_EXPERIENCE_SOURCE, COA_SCHEME_EXPERIENCE_SOURCE_HISTORY);
            startActivity(intent);
        }
    }

    @Override
    public void onExperienceStopped() {
        this.currentExperienceInfo = null;
        UIHelper.fadeOut(this.btnScreenshotContainer);
        UIHelper.fadeOut(this.btnSwitchCamera);

        // A pending experience, for example from startNewExperience, starts once the previous one
        // stops; the id is cleared only if startExperienceWithId succeeds, otherwise vibration is
        // re-armed for the next detection.
        if (this.initialExperienceId != null && this.startExperienceWithId(this.initialExperienceId)) {
            this.initialExperienceId = null;
        } else {
            this.vibrateEnable = true;
        }
    }

    @Override
    public void onExperienceResumed() {
        this.hideDialog();
    }

    @Override
    public void onCameraPresented() {
        // With a pending experience, scanning mode is not enabled here; showContentScreen tries to
        // start that experience instead.
        if (this.initialExperienceId == null) {
            this.setShowScanOverlay(true);
            this.enableScanningMode();
        }

        this.disableGroundPlaneHint();
        this.showContentScreen();
    }

    @Override
    public void onError(COAError error) {
        // Passes a weak reference so the helper does not hold on to the activity, and flags
        // whether a specific experience was requested.
        ErrorHandlerHelper.handleError(new WeakReference<>(this), error, this.initialExperienceId != null);
    }

    /**
     * Shows the draft badge only when the session manager reports draft mode.
     */
    private void showDraftModeIndicator() {
        if (COASessionManager.getInstance(this).isDraftMode()) {
            this.draftModeIndicator.setVisibility(View.VISIBLE);
            this.draftModeIndicator.setImageResource(R.drawable.ic_draft_mode);
        } else {
            this.draftModeIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTargetDetectionTimeoutReached() {
        this.showScannerDisabled();
    }

    /**
     * Made visible before fading in because the hide path leaves it GONE at alpha 0; setting a
     * listener here replaces the one hideScannerDisabled left on this view's animator.
     */
    private void showScannerDisabled() {
        this.layout.findViewById(R.id.overlayScannerDisabled).setVisibility(View.VISIBLE);
        int shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.layout.findViewById(R.id.overlayScannerDisabled)
                .animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * Visibility becomes GONE only when the fade-out ends, so the overlay stops catching taps once
     * it is fully transparent.
     */
    private void hideScannerDisabled() {
        int shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.layout.findViewById(R.id.overlayScannerDisabled)
                .animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ScanActivity.this.layout.findViewById(R.id.overlayScannerDisabled).setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The torch goes off first so flashIsOn stays in step; the selected state marks the button
     * while the front camera is active.
     */
    private void doSwitchCam() {
        this.turnOffFlash();
        this.switchCamera();
        this.currentCameraIsBack = !this.currentCameraIsBack;
        this.layout.findViewById(R.id.imgSwitchCamera).setSelected(!this.currentCameraIsBack);
    }

    /**
     * Fades the from button out over 400 ms, hides it, then fades the to button in over 400 ms
     * after a 10 ms delay; unknown values behave like TRANSITION_FROM_CLOSE_TO_EXPERIENCE_CLOSE.
     */
    private void transitionForCloseButtons(int transition) {
        View fromView, toView;
        switch (transition) {
            case TRANSITION_FROM_CLOSE_TO_EXPERIENCE_CLOSE:
                fromView = this.btnBack;
                toView = this.btnCloseExperience;
                break;
            case TRANSITION_FROM_EXPERIENCE_CLOSE_TO_CLOSE:
                fromView = this.btnCloseExperience;
                toView = this.btnBack;
                break;
            default:
                fromView = this.btnBack;
                toView = this.btnCloseExperience;
        }

        // Made visible so the fade-out plays even when the button was GONE; it starts from the
        // button's current alpha.
        fromView.setVisibility(View.VISIBLE);
        fromView.animate().alpha(0.0f).setDuration(400).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        fromView.setAlpha(0f);
                        fromView.setVisibility(View.GONE);
                        toView.setVisibility(View.VISIBLE);
                        toView.animate().alpha(1.0f)
                                .setStartDelay(10)
                                .setDuration(400)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Pins the final state once the fade-in completes.
                                        toView.setAlpha(1f);
                                        toView.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }
        );
    }

    /**
     * Both torch helpers update the torch, the flag and the button's selected state together; the
     * null checks skip only the button update when the layout or button is missing.
     */
    private void turnOnFlash() {
        this.setFlashTorchMode(true);
        this.flashIsOn = true;
        if (this.layout != null) {
            ImageView imgFlash = this.layout.findViewById(R.id.imgFlash);
            if (imgFlash != null)
                imgFlash.setSelected(true);
        }
    }

    private void turnOffFlash() {
        this.setFlashTorchMode(false);
        this.flashIsOn = false;
        if (this.layout != null) {
            ImageView imgFlash = this.layout.findViewById(R.id.imgFlash);
            if (imgFlash != null)
                imgFlash.setSelected(false);
        }
    }

    /**
     * Requests the capture, which arrives in onScreenshotReady, then plays the shutter sound,
     * releasing the player on completion, and a 500 ms flash.
     */
    private void takeScreenshotAfterFlashEffect() {
        this.requestScreenshot();
        this.screenshotInProgress = true;
        MediaPlayer mp = MediaPlayer.create(this, R.raw.camera_shutter_click);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        ImageHelper.displayFlashVisualEffectOnViewWithDuration(this.pnlFlash, 500);
    }

    /**
     * Decodes the watermark, blends it over the capture for the current orientation, saves the
     * result in the external cache directory and opens the share screen with the returned value
     * under SHARE_IMAGE_URL, without transition animation.
     */
    @Override
    public void onScreenshotReady(Bitmap screenshot) {

        Bitmap overlay = BitmapFactory.decodeResource(getResources(), R.drawable.logo_watermark);
        Bitmap finalScreenshot = BitmapUtils.applyScreenshotOverlay(this, screenshot,
                overlay, this.getCurrentOrientation());
        Intent intent = new Intent(this, ShareScreenshotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("SHARE_IMAGE_URL", ImageHelper.saveBitmapToGallery(
                finalScreenshot,
                this.getCurrentOrientation(),
                this.getExternalCacheDir()));

        this.startActivity(intent);
    }

    @Override
    public void onInternetNotReachable() {
        // Shown only when nothing is detected or running, so an active experience is never covered
        // by the dialog.
        if (!this.anyExperienceDetected() && !this.anyExperienceRunning()) {
            this.hideScannerDisabled();
            this.showDialogNoInternet();
        }
    }

    @Override
    public void onInternetReachable() {
        this.hideScannerDisabled();
        this.hideDialog();

        // Retries the pending experience; its id is kept when the start fails, so a later callback
        // can retry.
        if (this.initialExperienceId != null) {
            if (startExperienceWithId(this.initialExperienceId))
                this.initialExperienceId = null;
        }
    }

    /**
     * The close controls are made invisible, so the user cannot dismiss this dialog; it stays
     * until hideDialog runs.
     */
    private void showDialogNoInternet() {
        this.dialogLayout.setVisibility(View.VISIBLE);
        this.dialogMessageTitle.setVisibility(View.VISIBLE);
        this.dialogMessageTitle.setText(getString(R.string.dialog_no_internet_title));
        this.dialogMessageDescription.setText(getString(R.string.dialog_no_internet_subtitle));
        this.dialogClose.setVisibility(View.INVISIBLE);
        this.dialogCloseBackground.setVisibility(View.INVISIBLE);
        View container = getView().findViewById(R.id.dialogLayoutInner);
        container.setBackgroundResource(R.drawable.dialog_background);
        this.dialogIcon.setImageResource(R.drawable.dialog_icon_no_internet);
    }

    /**
     * Used by onPause when nothing runs: hides the capture controls and animates from the close
     * cross back to the back arrow.
     */
    private void showIconsWithoutExperience() {
        UIHelper.fadeOut(this.btnScreenshotContainer);
        UIHelper.fadeOut(this.btnSwitchCamera);
        this.transitionForCloseButtons(TRANSITION_FROM_EXPERIENCE_CLOSE_TO_CLOSE);
    }

    /**
     * Positional experiences wait for onAnchorPointCreated before the screenshot button appears.
     */
    private void showIconsWithExperience(boolean designedForFrontCamera) {
        if (designedForFrontCamera)
            UIHelper.fadeInWithZoom(this.btnSwitchCamera);

        // Without backAfterClose the close cross replaces the back arrow.
        if (!this.backAfterClose) {
            this.btnBack.setAlpha(0f);
            this.btnBack.setVisibility(View.GONE);
            UIHelper.fadeIn(this.btnCloseExperience);
        }

        if (this.currentExperienceInfo.type != COAExperienceInfo.ExperienceType.POSITIONAL) {
            UIHelper.fadeIn(this.btnScreenshotContainer);
        }
    }

    private void hideDialog() {
        this.dialogLayout.setVisibility(View.INVISIBLE);
    }

    private void showLoadingScreen() {
        this.layout.findViewById(R.id.mainContainerLoading).setVisibility(View.VISIBLE);
        this.layout.findViewById(R.id.mainContainerContent).setVisibility(View.GONE);
    }

    /**
     * Stores the id and marks the source so showContentScreen does not start it early; the new
     * experience starts in onExperienceStopped after the current one is removed.
     */
    public void startNewExperience(String experienceId) {
        this.initialExperienceId = experienceId;
        currentExperienceSource = COA_SCHEME_EXPERIENCE_SOURCE;
        this.removeCurrentExperienceAndLeaveScanningMode();
        UIHelper.fadeOut(this.btnScreenshotContainer);
    }

    private void showContentScreen() {
        // Reveals the flash button, which createView left hidden.
        this.setShowLoadingScene(true);
        this.btnFlash.setVisibility(View.VISIBLE);

        // A pending id starts here unless it came from startNewExperience, which starts it in
        // onExperienceStopped instead; the id is cleared only on success.
        if (this.initialExperienceId != null) {
            if (this.currentExperienceSource == null || !this.currentExperienceSource.equals(COA_SCHEME_EXPERIENCE_SOURCE)) {
                this.btnBack.setVisibility(View.VISIBLE);
                this.btnCloseExperience.setVisibility(View.GONE);

                if (this.startExperienceWithId(this.initialExperienceId))
                    this.initialExperienceId = null;
            }
        }

        this.layout.findViewById(R.id.mainContainerLoading).setVisibility(View.GONE);
        this.layout.findViewById(R.id.mainContainerContent).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the loading screen until the camera is initialized; onCameraPresented later calls
     * showContentScreen.
     */
    private void updateCurrentScreen() {
        if (this.cameraIsInitialized()) {
            this.showContentScreen();
        } else {
            this.showLoadingScreen();
        }
    }
}
