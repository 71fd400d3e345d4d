/*
 * Checks ImageHelper under Robolectric: loading a URL into an ImageView with a placeholder and a
 * file cache, a failed download, rotating a saved JPEG by device angle, first-write-wins caching
 * and clearing, sharing with no file, and setting the wallpaper from a missing file. Before each
 * test, a loopback HTTP server is started that serves one PNG for any path under /img/ and counts
 * every request in a shared counter. awaitRequests waits on that counter and then drains the main
 * looper, so each download test calls loadImage, then awaitRequests, then asserts.
 */
package com.priralin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.priralin.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics mode makes compress, decodeFile and getPixel work on real pixel data, which the
 * width and colour assertions depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The counter includes 404 answers, so it shows whether loadImage reached the network at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String baseUrl;

    /** Serves a 30x20 PNG under /img/, 404 for anything else. */
    @Before
    public void startServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded once per test; PNG is lossless, so the quality argument 0 is ignored.
        // Its width of 30 is what shownWidth later expects.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        // Port 0 lets the system pick a free port, which is read back into baseUrl; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only the path prefix decides the answer, so a URL such as /missing/gone.png or
            // /other/thumb.png gets a 404 whatever its file name.
            boolean found = exchange.getRequestURI().getPath().startsWith("/img/");
            // A length of -1 sends headers with no body; a 200 declares the exact PNG size.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            // Closing the body stream ends the exchange, on a 404 as well.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    png.writeTo(out);
                }
            }
        });
        server.start();
        baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so no server outlives its test.
        server.stop(0);
    }

    /** Lets the download's background work and its result on the main thread happen. */
    private void awaitRequests(int count) throws InterruptedException {
        // The first loop waits up to 500 × 10 ms = 5 s until the server has seen count requests.
        // The second loop always runs 50 rounds of 10 ms, because the response and its decoding
        // can still be under way after the request is counted. Each round idles the main looper,
        // where the result is delivered.
        for (int i = 0; i < 500 && requests.get() < count; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int shownWidth(ImageView view) {
        // A width of 30 can come only from the served PNG, so this tells the downloaded image
        // apart from the placeholder.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void loadImageDownloadsIntoTheCacheOnceThenShowsTheCachedCopy() throws Exception {
        ImageView view = new ImageView(context);
        ImageHelper.loadImage(context, view, baseUrl + "/img/thumb.png");
        // The placeholder is set synchronously, before any response arrives.
        assertEquals(R.drawable.thumb_experience_placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());
        awaitRequests(1);
        assertEquals(30, shownWidth(view));
        // The cache file is named after the URL's last path segment.
        assertTrue(new File(ImageHelper.getBitmapCacheDir(context), "thumb.png").exists());

        ImageView again = new ImageView(context);
        // The server would answer 404 for this path. The bitmap appears without awaiting, and the
        // request count stays at 1, so it must come from the cache entry named thumb.png.
        ImageHelper.loadImage(context, again, baseUrl + "/other/thumb.png");
        assertEquals(30, shownWidth(again));
        assertEquals(1, requests.get());
    }

    @Test
    public void failedDownloadKeepsThePlaceholderAndCachesNothing() throws Exception {
        ImageView view = new ImageView(context);
        ImageHelper.loadImage(context, view, baseUrl + "/missing/gone.png");
        awaitRequests(1);
        assertEquals(R.drawable.thumb_experience_placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());
        // A 404 leaves no file under the URL's file name.
        assertNull(ImageHelper.loadBitmapFromCache(context, "gone.png"));
    }

    /** 40x20 source with a red top-left corner; the JPEG must be turned by the device angle. */
    @Test
    public void galleryJpegIsRotatedByDeviceAngle() {
        // A 10x10 red block sits at x 0..9, y 0..9 on a black 40x20 bitmap.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        File dir = context.getExternalCacheDir();
        Bitmap upright = BitmapFactory.decodeFile(ImageHelper.saveBitmapToGallery(source, 0, dir));
        assertEquals(40, upright.getWidth());
        // The threshold of 200 leaves room for JPEG loss in the red channel.
        assertTrue(Color.red(upright.getPixel(2, 2)) > 200);
        // Angle 1 turns by 270 degrees: the top-left corner ends bottom-left.
        Bitmap left = BitmapFactory.decodeFile(ImageHelper.saveBitmapToGallery(source, 1, dir));
        // Turning 40x20 gives 20x40, and the red block moves to x 0..9, y 30..39, so (2, 37) lies
        // inside it.
        assertEquals(20, left.getWidth());
        assertTrue(Color.red(left.getPixel(2, 37)) > 200);
        // Any other angle turns by 90 degrees: the top-left corner ends top-right.
        Bitmap right = BitmapFactory.decodeFile(ImageHelper.saveBitmapToGallery(source, 2, dir));
        // Turning the other way puts the block at x 10..19, y 0..9. The dark check at (2, 37)
        // shows that angle 2 does not take the angle-1 path.
        assertTrue(Color.red(right.getPixel(17, 2)) > 200);
        assertTrue(Color.red(right.getPixel(2, 37)) < 60);
    }

    @Test
    public void cacheKeepsTheFirstCopyOfANameUntilCleared() {
        Bitmap first = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertTrue(ImageHelper.saveBitmapToCache(context, first, "a.png"));
        // A second save under an existing name returns false and leaves the 8-pixel-wide first
        // copy in place.
        assertFalse(ImageHelper.saveBitmapToCache(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "a.png"));
        assertEquals(8, ImageHelper.loadBitmapFromCache(context, "a.png").getWidth());
        ImageHelper.clearBitmapCache(context);
        assertNull(ImageHelper.loadBitmapFromCache(context, "a.png"));
    }

    @Test
    public void shareWithoutFileOpensTheChooserWithoutStream() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageHelper.shareVideo(activity, null);
        // The started activity is a chooser; the send intent sits in its EXTRA_INTENT, and with a
        // null file it carries no type and no stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void wallpaperFromAMissingFileLeavesTheWallpaperAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageHelper.setWallpaper(activity, new File(context.getCacheDir(), "none.jpeg").getAbsolutePath());
        // A null system wallpaper bitmap in the shadow shows that nothing was set.
        assertNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
