/*
 * Exercises the scan screen's media features on an activity marked past the licence, with a 72x128
 * GL surface and a running experience. A click on the screenshot button saves a watermarked JPEG
 * for ShareScreenshotActivity. A long press records video through a shadow H.264 encoder. Inline,
 * fullscreen and audio players are also checked. Recording involves the GL thread and a worker
 * thread, so drawFrame syncs with the GL queue through a latch and awaitWorker polls the main
 * looper until a check passes.
 */
package com.priralin.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.priralin.R;
import com.priralin.activity.ScanActivity;
import com.priralin.activity.ShareScreenshotActivity;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.media.MediaFullscreenVideoPlayerActivity;
import com.priralin.sdk.media.MirageAndroidVideoPlayer;
import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screenshot, video recording and media players on the scan screen, behind the licence: the
 * engine is taken as configured and its callbacks are driven through the observer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanMediaTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The create listener adds every MediaPlayer as it is made, so the last element is always the
     * player created most recently.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ScanActivity scan;
    private MirageActivity sdk;
    private View screenshotButton;

    @Before
    public void openScanBehindTheLicence() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Every media source reports a duration of 60000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A stand-in H.264 encoder whose buffers hold a whole frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        sdk = scan;
        BehindTheLicence.enter(scan);
        // The renderer gets a 72x128 surface, which is why the saved screenshot must be 72 pixels
        // wide.
        sdk.getGLRenderer().onSurfaceChanged(null, 72, 128);
        COAExperienceInfo info = new COAExperienceInfo();
        info.id = "exp-1";
        info.type = COAExperienceInfo.ExperienceType.SINGLE_IMAGE;
        // Reporting the start through the observer, followed by a second of idling, brings up the
        // screenshot button that every test uses.
        sdk.getSimulationObserver().onExperienceStarted(info, false);
        idle(Duration.ofSeconds(1));
        screenshotButton = scan.findViewById(R.id.imgScreenshotContainer);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits until the GL thread ran what was queued before (the recorder's encoder reaching the
     * renderer), then draws a frame, which the renderer reads back.
     */
    private void drawFrame() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order. Once the latch opens, everything queued
        // before it has run. The five-second bound keeps a stuck GL thread from hanging the test.
        sdk.getGLView().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        sdk.getGLRenderer().onDrawFrame(null);
    }

    /** Runs the main looper until the recorder's worker reported back. */
    private void awaitWorker(Runnable check) throws InterruptedException {
        // Each round idles the main looper, then runs the check, then sleeps 10 ms. Once i passes
        // 300, the last AssertionError is rethrown, which bounds the wait at roughly three seconds
        // of sleep.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i > 300) {
                    throw e;
                }
            }
            Thread.sleep(10);
        }
    }

    private boolean processingCompleteSent() {
        for (Intent broadcast : shadowOf((Application) context).getBroadcastIntents()) {
            if (ShareScreenshotActivity.VideoProcessingReceiver.PROCESSING_COMPLETE.equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    private int ringWidth() {
        return scan.findViewById(R.id.recording_progress_bar).getLayoutParams().width;
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density and truncates. At density 1.0, 90 dp is
        // 90 px. At 1.5 it is 135 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    @Test
    public void screenshotPlaysShutterAndFlashThenSharesTheWatermarkedJpeg() {
        assertEquals(View.VISIBLE, screenshotButton.getVisibility());
        // A click plays the shutter sound, seen as the newest player being STARTED, and starts the
        // flash view's animation.
        screenshotButton.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
        View flash = scan.findViewById(R.id.pnlFlash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertNotNull(flash.getAnimation());

        // The capture waits for the next drawn frame. Idling then lets the posted start of the
        // share activity run.
        sdk.getGLRenderer().onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent share = shadowOf(scan).getNextStartedActivity();
        assertEquals(ShareScreenshotActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra(ShareScreenshotActivity.SHARE_IMAGE_URL);
        assertTrue(path.startsWith(context.getExternalCacheDir().getAbsolutePath()) && path.endsWith(".jpeg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(72, saved.getWidth());
        // The frame read back is black; the watermark leaves lighter pixels on it.
        boolean marked = false;
        // The scan stops at the first pixel whose RGB bits are non-zero. The mask 0xffffff drops
        // alpha, so an opaque black pixel counts as unmarked.
        for (int x = 0; x < saved.getWidth() && !marked; x++) {
            for (int y = 0; y < saved.getHeight() && !marked; y++) {
                marked = (saved.getPixel(x, y) & 0xffffff) != 0;
            }
        }
        assertTrue(marked);
    }

    @Test
    public void longPressRecordsUntilReleaseThenShareScreenPlaysTheVideo() throws Exception {
        // After 300 ms the progress ring has grown to 90 dp. It returns to 80 dp once recording
        // has ended.
        screenshotButton.performLongClick();
        idle(Duration.ofMillis(300));
        assertEquals(dp(90), ringWidth());
        // Two frames are drawn. After them, exactly one non-empty file must sit in the video cache
        // folder.
        drawFrame();
        drawFrame();
        File[] files = MediaRecorder.getVideoCacheDir(context).listFiles();
        assertEquals(1, files.length);
        File video = files[0];
        assertTrue(video.length() > 0);

        // Releasing the press ends recording and starts the share screen with the path of that
        // same file.
        screenshotButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(video.getAbsolutePath(), intent.getStringExtra(ShareScreenshotActivity.SHARE_VIDEO_URL));
        ShareScreenshotActivity share = Robolectric.buildActivity(ShareScreenshotActivity.class, intent).setup().get();
        VideoView videoView = share.findViewById(R.id.videoView);

        // The share screen only sets the video path once the worker reports back, and by then its
        // progress holder is gone.
        awaitWorker(() -> assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath()));
        assertEquals(View.GONE, share.findViewById(R.id.progressBarHolder).getVisibility());
        idle(Duration.ofMillis(300));
        assertEquals(dp(80), ringWidth());
    }

    @Test
    public void recordingStopsByItselfOnceTheRingIsFullEvenAfterOneThatCouldNotStart() throws Exception {
        // a file where the video folder should be: the first recording fails, its ring runs on
        File videos = MediaRecorder.getVideoCacheDir(context);
        // The folder is replaced by a plain file so the first recording cannot write. The file is
        // removed five seconds later so the second recording can create the folder.
        assertTrue(videos.delete());
        assertTrue(videos.createNewFile());
        screenshotButton.performLongClick();
        idle(Duration.ofSeconds(5));
        assertTrue(videos.delete());

        screenshotButton.performLongClick();
        // No share screen has started 14.9 s into the second press, but one has by 15.1 s. The
        // recording stops by itself at about 15 s even though the failed ring was still running.
        idle(Duration.ofMillis(14900));
        assertNull(shadowOf(scan).getNextStartedActivity());
        idle(Duration.ofMillis(200));
        assertNotNull(shadowOf(scan).getNextStartedActivity().getStringExtra(ShareScreenshotActivity.SHARE_VIDEO_URL));
        awaitWorker(() -> assertTrue(processingCompleteSent()));
    }

    @Test
    public void encoderFailureResetsTheRingAndLeavesNoFile() throws Exception {
        // Every buffer handed to this encoder throws, so the recording fails once frames reach it.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            throw new IllegalStateException("encoder fault");
        }));
        screenshotButton.performLongClick();
        idle(Duration.ofMillis(300));
        drawFrame();
        // A plain click while recording ends the recording, as releasing the press would.
        screenshotButton.performClick();
        String path = shadowOf(scan).getNextStartedActivity().getStringExtra(ShareScreenshotActivity.SHARE_VIDEO_URL);
        // The share screen still receives a path, but the worker leaves no file there, sends no
        // completion broadcast, and the ring is reset to 80 dp.
        awaitWorker(() -> assertTrue(!new File(path).exists()));
        idle(Duration.ofMillis(300));
        assertEquals(dp(80), ringWidth());
        assertFalse(processingCompleteSent());
        // A new press records again.
        screenshotButton.performLongClick();
        idle(Duration.ofMillis(300));
        assertEquals(dp(90), ringWidth());
    }

    @Test
    public void fullscreenReturnRestoresInlinePlayerAndLeavingReleasesAllPlayers() {
        String url = "https://media.example.invalid/clip.mp4";
        // The inline player is created with internal id 7, the id the fullscreen request and
        // getVideoPlayer refer to.
        new MirageAndroidVideoPlayer(scan, 7, url);
        MediaPlayer inline = players.get(players.size() - 1);
        new MirageAudioPlayer(scan, "https://media.example.invalid/sound.mp3");
        MediaPlayer sound = players.get(players.size() - 1);

        // The request carries id 7 and a start time of 2000 ms. The fullscreen player starts at
        // 2000 ms, is moved to 9000 ms, and back hands that position to the scan screen through
        // receiveResult. The inline player then resumes playing at 9000 ms.
        Intent request = new Intent(scan, MediaFullscreenVideoPlayerActivity.class).setData(Uri.parse(url))
                .putExtra(MediaFullscreenVideoPlayerActivity.RESULT_VIDEO_PLAYER_INTERNAL_ID, 7)
                .putExtra(MediaFullscreenVideoPlayerActivity.RESULT_TIME_IN_MS, 2000);
        scan.startActivityForResult(request, MirageAndroidVideoPlayer.REQUEST_VIDEO_FULLSCREEN);
        Activity fullscreen = Robolectric.buildActivity(MediaFullscreenVideoPlayerActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        VideoView videoView = (VideoView) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(videoView).getVideoURIString());
        assertEquals(2000, videoView.getCurrentPosition());
        videoView.seekTo(9000);
        fullscreen.onBackPressed();
        shadowOf(scan).receiveResult(request, shadowOf(fullscreen).getResultCode(), shadowOf(fullscreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(inline).getState());
        assertEquals(9000, inline.getCurrentPosition());

        // A player the engine no longer has is skipped.
        sdk.onActivityResult(MirageAndroidVideoPlayer.REQUEST_VIDEO_FULLSCREEN, Activity.RESULT_OK, new Intent()
                .putExtra(MediaFullscreenVideoPlayerActivity.RESULT_VIDEO_PLAYER_INTERNAL_ID, 8)
                .putExtra(MediaFullscreenVideoPlayerActivity.RESULT_TIME_IN_MS, 100));

        // Stopping the experience releases every player: id 7 is no longer registered, and both
        // the video and the sound players end in the END state.
        sdk.getSimulationObserver().onExperienceStopped();
        idle(Duration.ofMillis(100));
        assertNull(MirageAndroidVideoPlayer.getVideoPlayer(7));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(inline).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }
}
