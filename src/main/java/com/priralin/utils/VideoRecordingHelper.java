/*
 * Drives a time-limited screen recording through the activity and reflects it on a circular
 * progress ring. The start call begins recording and posts a tick every 50 ms that advances the
 * ring in seconds and stops recording at 15 seconds. The recorder's listener sets the recording
 * flag, grows or shrinks the ring and shows or hides the screenshot button. When a file is
 * produced, the listener sends a completion broadcast and opens the share screen. The handler,
 * runnable and elapsed time are shared between the start, tick and stop paths.
 */
package com.priralin.utils;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.priralin.activity.ShareScreenshotActivity;
import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.recording.MediaRecorder;

public class VideoRecordingHelper {
    private MirageActivity mirageActivity;
    private View btnScreenshot;
    private CircularProgressIndicator recordingProgress;
    private MediaRecorder.MediaRecorderListener videoRecorderListener;
    /**
     * Recording limit in seconds; it is also the ring's maximum.
     */
    private static int VIDEO_RECORDING_TIME = 15;
    private static int VIDEO_RECORDING_STEP_MS = 50;
    /**
     * Milliseconds counted by the ticks of the current recording; reset to 0 on each start and
     * stop.
     */
    private int videoRecordingTimeMs = 0;
    private Handler videoRecordingHandler;
    private Runnable videoRecordingRunnable;
    /**
     * Set only by the listener callbacks, so it turns true when the recorder reports a start, not
     * when start is called.
     */
    private boolean recording = false;

    public VideoRecordingHelper(MirageActivity mirageActivity, View btnScreenshot, CircularProgressIndicator recordingProgress){
        this.mirageActivity = mirageActivity;
        this.btnScreenshot = btnScreenshot;
        this.recordingProgress = recordingProgress;
        this.recordingProgress.setCurrentProgress(0);
        // The ring's maximum is 15, so progress values are given in seconds.
        this.recordingProgress.setMaxProgress(getMaxRecordingTime());

        videoRecorderListener = new MediaRecorder.MediaRecorderListener() {

            @Override
            public void recordingStarted() {
                recording = true;
                animateProgressBarSize(true);
            }

            @Override
            public void recordingStopped(String filename) {
                recording = false;
                animateProgressBarSize(false);
                // The broadcast is sent only when a file was produced.
                if(filename != null) {
                    Intent recordingFinished = new Intent();
                    recordingFinished.setAction("com.priralin.recording.PROCESSING_COMPLETE");
                    mirageActivity.sendBroadcast(recordingFinished);
                }
            }

            @Override
            public void recordingProcessing(String filename) {
                if(filename != null) {
                    // Opens the share screen with the recorded file's path and no transition
                    // animation.
                    Intent intent = new Intent(mirageActivity, ShareScreenshotActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("SHARE_VIDEO_URL", filename);
                    intent.putExtra("SHARE_BUTTON_ACTION", "SHARE_BUTTON_ACTION_SHARE");
                    mirageActivity.startActivity(intent);
                }
            }

            @Override
            public void recordingFailed(String filename) {
                // A failure shrinks the ring and hides the button the same way a stop does.
                recording = false;
                animateProgressBarSize(false);
            }
        };
    }

    private void animateProgressBarSize(boolean increase){
        ValueAnimator sizeAnimator;
        if(increase){
            UIHelper.fadeIn(btnScreenshot);
            // While recording, the ring grows from 80 to 90 dp and the screenshot button fades in;
            // afterwards it shrinks back and the button fades out. Both take 200 ms.
            sizeAnimator = ValueAnimator.ofInt(80, 90);
        } else{
            UIHelper.fadeOut(btnScreenshot);
            sizeAnimator = ValueAnimator.ofInt(90, 80);
        }
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                // Each frame converts the dp value to pixels, so 90 dp at density 2 gives 180 px
                // for both width and height.
                recordingProgress.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mirageActivity.getResources().getDisplayMetrics());
                recordingProgress.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mirageActivity.getResources().getDisplayMetrics());
                recordingProgress.requestLayout();
            }
        });
        sizeAnimator.setDuration(200);
        sizeAnimator.start();
    }

    public boolean isRecording(){
        return recording;
    }

    public int getMaxRecordingTime(){
        return VIDEO_RECORDING_TIME;
    }

    /**
     * A timer still running from a recording that failed or stopped on its own is replaced by a
     * new one, and the elapsed time starts again from zero.
     */
    public void startVideoRecording(String strPhoneType, float cropPercent) {
        // The recorder starts before the timer, and the recording flag changes only when the
        // listener reports back.
        mirageActivity.startVideoRecording(videoRecorderListener, strPhoneType, cropPercent);

        if (videoRecordingHandler == null) {
            // new Handler() binds to the calling thread's Looper, so the ticks run on that thread.
            videoRecordingHandler = new Handler();
        }

        if (videoRecordingRunnable != null) {
            videoRecordingHandler.removeCallbacks(videoRecordingRunnable);
        }
        videoRecordingTimeMs = 0;

        //Update video timer (handler runs every VIDEO_RECORDING_STEP_MS milliseconds)
        videoRecordingRunnable = new Runnable() {
            @Override
            public void run() {
                // The first tick runs right after the post, so elapsed time goes 50, 100, ... and
                // the ring shows 0.05, 0.10, ... seconds.
                videoRecordingTimeMs += VIDEO_RECORDING_STEP_MS;

                recordingProgress.setCurrentProgress(videoRecordingTimeMs / 1000.0f);
                // Recording stops at the first tick reaching 15000 ms, when the ring is full.
                if ((videoRecordingTimeMs / 1000) >= VIDEO_RECORDING_TIME) {
                    stopVideoRecording();
                }else{
                    videoRecordingHandler.postDelayed(videoRecordingRunnable, VIDEO_RECORDING_STEP_MS);
                }
            }
        };
        videoRecordingHandler.post(videoRecordingRunnable);
    }

    public void stopVideoRecording() {
        mirageActivity.stopVideoRecording();

        // A stop with no active timer is still passed to the activity, but the timer reset is
        // skipped.
        if (videoRecordingHandler != null && videoRecordingRunnable != null) {
            videoRecordingHandler.removeCallbacks(videoRecordingRunnable);
            videoRecordingRunnable = null;
            videoRecordingHandler = null;
            videoRecordingTimeMs = 0;
            // The ring keeps its last value for 500 ms before going back to empty.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordingProgress.setCurrentProgress(0);
                }
            }, 500);
        }
    }

}
