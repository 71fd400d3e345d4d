/*
 * Exercises the share screen with real image and video files written to the app's cache
 * directories. Each test opens the activity with an intent that names the file path and,
 * optionally, the button action. It then checks what is shown and what the share button does: it
 * either starts a chooser whose send intent carries a FileProvider content URI, or it sets the
 * wallpaper. sentThroughProvider reads that URI back through the content resolver and compares it
 * byte for byte with the file on disk, so a URI that resolves to any other file fails.
 */
package com.priralin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.priralin.R;
import com.priralin.sdk.recording.MediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * Native graphics make Bitmap really encode and decode pixel data, and the width and height
 * assertions depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenshotActivityTest {
    /**
     * All helpers use the application context, and images are written to its external cache
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The provider keeps its roots for the process, but each test here has new directories. */
    @Before
    public void forgetProviderRoots() throws Exception {
        // The cache is a private static field, so it is reached by reflection. Clearing it makes
        // the provider rebuild its roots from the current test's directories instead of resolving
        // URIs against an earlier test's paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a quality-90 JPEG under a fixed name, so
     * each call overwrites the previous file. It returns the absolute path for the intent extra.
     */
    private String writeImage(int width, int height) throws IOException {
        File file = new File(context.getExternalCacheDir(), "shot.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The key decides whether the path is read as an image or a video. A null action leaves the
     * action extra unset.
     */
    private ShareScreenshotActivity open(String key, String path, String action) {
        Intent intent = new Intent(context, ShareScreenshotActivity.class).putExtra(key, path);
        if (action != null) {
            intent.putExtra(ShareScreenshotActivity.SHARE_BUTTON_ACTION, action);
        }
        return Robolectric.buildActivity(ShareScreenshotActivity.class, intent).setup().get();
    }

    /** The chooser's inner send intent, checked to carry a readable content URI of the provider. */
    private Intent sentThroughProvider(ShareScreenshotActivity activity, String path) throws IOException {
        // The first started activity must be the chooser, with the actual send intent nested
        // inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.priralin.file.provider", uri.getAuthority());
        // The resolver routes the URI to the FileProvider. The bytes it returns must equal the
        // file's bytes, both in count and in content.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] expected = Files.readAllBytes(new File(path).toPath());
            byte[] actual = new byte[expected.length];
            assertEquals(expected.length, in.read(actual));
            assertArrayEquals(expected, actual);
        }
        return send;
    }

    @Test
    public void landscapeImageIsFittedSharedThroughProviderAndCancelLeaves() throws IOException {
        // A 200x100 image is wider than tall. The test expects CENTER_INSIDE scaling and a decoded
        // bitmap that keeps its width of 200.
        String path = writeImage(200, 100);
        ShareScreenshotActivity activity = open(ShareScreenshotActivity.SHARE_IMAGE_URL, path, null);
        ImageView image = activity.findViewById(R.id.shareImage);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View share = activity.findViewById(R.id.shareBtnShare);
        share.performClick();
        // One click disables the share button, so a second click cannot start another chooser.
        assertFalse(share.isEnabled());
        // A JPEG file must be sent with the type image/jpeg.
        assertEquals("image/jpeg", sentThroughProvider(activity, path).getType());

        activity.findViewById(R.id.shareBtnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wallpaperActionSetsTheWallpaperInsteadOfSharing() throws IOException {
        // A 60x120 portrait image with the wallpaper action must not use CENTER_INSIDE. Pressing
        // the button starts no activity, and the system wallpaper bitmap must keep the image's
        // height of 120.
        ShareScreenshotActivity activity = open(ShareScreenshotActivity.SHARE_IMAGE_URL, writeImage(60, 120),
                ShareScreenshotActivity.SHARE_BUTTON_ACTION_WALLPAPER);
        assertNotEquals(ImageView.ScaleType.CENTER_INSIDE, ((ImageView) activity.findViewById(R.id.shareImage)).getScaleType());
        activity.findViewById(R.id.shareBtnShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(120, wallpaper.getHeight());
    }

    @Test
    public void missingImageFileClosesTheScreenAndAnUndecodableOneShowsNoImage() throws IOException {
        // No file exists at this path on the first open, so the screen finishes at once. Writing
        // text bytes to the same path then gives a file that exists but cannot be decoded: the
        // screen stays open and shows a BitmapDrawable whose bitmap is null.
        String path = new File(context.getExternalCacheDir(), "deleted.jpeg").getAbsolutePath();
        assertTrue(open(ShareScreenshotActivity.SHARE_IMAGE_URL, path, null).isFinishing());

        Files.write(new File(path).toPath(), "not an image".getBytes());
        ShareScreenshotActivity activity = open(ShareScreenshotActivity.SHARE_IMAGE_URL, path, null);
        assertFalse(activity.isFinishing());
        assertNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.shareImage)).getDrawable()).getBitmap());
    }

    @Test
    public void videoWaitsForProcessingCompleteThenPlaysAndShares() throws IOException {
        // The file sits in the recorder's video cache directory, and a few bytes give it content
        // for the byte-for-byte provider check.
        File video = new File(MediaRecorder.getVideoCacheDir(context), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // with a target of 34 or more the platform refuses a receiver registered without an export flag
        context.getApplicationInfo().targetSdkVersion = 34;
        // The property makes Robolectric enforce the export-flag rule while the activity registers
        // its receiver during setup. It is cleared in finally so that later tests run without it,
        // even if setup throws.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        ShareScreenshotActivity activity;
        try {
            activity = open(ShareScreenshotActivity.SHARE_VIDEO_URL, video.getAbsolutePath(),
                    ShareScreenshotActivity.SHARE_BUTTON_ACTION_SHARE);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        View progress = activity.findViewById(R.id.progressBarHolder);
        VideoView videoView = activity.findViewById(R.id.videoView);
        // Until the broadcast arrives, the progress holder stays visible and the video view has no
        // path.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertNull(shadowOf(videoView).getVideoPath());

        // The broadcast is sent through the application context. Idling the main looper delivers
        // it to the activity's receiver, which must hide the progress holder and set the video
        // path.
        context.sendBroadcast(new Intent(ShareScreenshotActivity.VideoProcessingReceiver.PROCESSING_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());

        activity.findViewById(R.id.shareBtnShare).performClick();
        // Once the video is ready, sharing goes through the provider with the type video/mp4.
        assertEquals("video/mp4", sentThroughProvider(activity, video.getAbsolutePath()).getType());
    }
}
