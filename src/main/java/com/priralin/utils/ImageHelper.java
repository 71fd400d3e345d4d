/*
 * Loads, rotates, saves, caches and shares images. Remote logos are loaded through Universal Image
 * Loader. Other remote images are looked up in a private file cache, and on a miss a placeholder
 * is shown and DownloadImageTask is started. Captured bitmaps are rotated and written as JPEG
 * files whose paths feed the share, wallpaper and file-provider helpers. All methods are static,
 * and the only state they share is the cache directory under the app's cache folder.
 */
package com.priralin.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.priralin.R;
import com.priralin.tasks.DownloadImageTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * A null URL shows the default drawable at once. Otherwise the same drawable stands in while
     * loading and after a failure, and the result is kept in both the memory and disk caches.
     */
    public static void loadImage(Activity activity, ImageView ivLogo, String logoUrl, int defaultImageId) {
        Drawable defaultDrawable = activity.getResources().getDrawable(defaultImageId);
        if (logoUrl == null) {
            ivLogo.setImageDrawable(defaultDrawable);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .showImageOnFail(defaultDrawable)
                    .showImageOnLoading(defaultDrawable)
                    .build();

            ImageLoader.getInstance().displayImage(logoUrl, ivLogo, options);
        }
    }

    /**
     * Returns a new bitmap rotated about the origin with filtering on; the source bitmap is not
     * changed.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static String saveBitmapToGallery(Bitmap bitmap, int deviceAngle, File picturesPath)
    {
        //rotate
        if (deviceAngle != 0) {
            // A deviceAngle of 1 rotates by 270 degrees, and any other nonzero value rotates by
            // -270, which is the same as 90; 0 leaves the bitmap as it is.
            bitmap = rotateBitmap(bitmap, deviceAngle == 1 ? 270 : -270);
        }

        File file = new File(picturesPath, "coa_" + System.currentTimeMillis() + ".jpeg");
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The path is taken before writing but is returned only if compressing and flushing end
        // without an exception; otherwise the method returns null.
        String result = file.getAbsolutePath();

        try (FileOutputStream fOut = new FileOutputStream(file)) {
            // JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    public static void setWallpaper(Activity activity, String imgUrl) {

        WallpaperManager wmInstance = WallpaperManager.getInstance(activity);

        // The argument is used as a local file path, not fetched as a URL; an IOException leaves
        // the wallpaper as it was and is not reported.
        File imgFile = new File(imgUrl);

        try (FileInputStream ins = new FileInputStream(imgFile)) {
            wmInstance.setStream(ins);
        } catch (IOException e) {
        }
    }

    public static void shareImage(Activity activity, String filename) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        // With a null or empty name the intent has no type or stream, but the chooser is still
        // opened.
        if(filename != null && filename.length() > 0) {
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("image/jpeg");
            // The content URI is built for the authority package name plus ".file.provider", and
            // the read-grant flag lets the chosen app open it.
            sharingIntent.putExtra(Intent.EXTRA_STREAM , COAFileProvider.getUriForFile(activity, activity.getPackageName() + ".file.provider", new File(filename)));
        }
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_screenshot_button_share)));
    }

    public static void shareVideo(Activity activity, String filename) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        if(filename != null && filename.length() > 0) {
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("video/mp4");
            // Same as shareImage, but the stream is typed video/mp4.
            sharingIntent.putExtra(Intent.EXTRA_STREAM , COAFileProvider.getUriForFile(activity, activity.getPackageName() + ".file.provider", new File(filename)));
        }
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_screenshot_button_share)));
    }

    public static void loadImage(Context context, ImageView view, String imageUrl){
        if (imageUrl == null)
            return;

        // The cache key is the text after the last '/', so "images/a.png" becomes "a.png"; two
        // URLs ending in the same name share one entry.
        String imageName = imageUrl.substring(imageUrl.lastIndexOf('/')+1);

        //Try to load from cache..
        Bitmap imageBitmapFromCache = loadBitmapFromCache(context, imageName);
        if (imageBitmapFromCache != null) {
            view.setImageBitmap(imageBitmapFromCache);
        } else {
            view.setImageResource(R.drawable.thumb_experience_placeholder);
            // The placeholder stays until the task replaces it.
            new DownloadImageTask(context, view, imageUrl).execute();
        }
    }

    public static File getBitmapCacheDir(Context context) {
        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/_images");
        // Called on every lookup so the directory exists before any read or write.
        cacheDir.mkdirs();
        return cacheDir;
    }

    public static Bitmap loadBitmapFromCache(Context context, String filename) {
        File file = new File(getBitmapCacheDir(context), filename);
        if (!file.exists()) {
            return null;
        }
        // decodeFile returns null if the file cannot be decoded, so callers get null both for a
        // missing entry and for an unreadable one.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static boolean saveBitmapToCache(Context context, Bitmap bitmap, String filename) {
        File file = new File(getBitmapCacheDir(context), filename);
        try {
            // createNewFile returns false when the file already exists, so an existing entry is
            // never overwritten.
            if(!file.createNewFile()) {
                //This is not an error
                return false;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the cached copy decodes to the same pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0/*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file would be taken for a saved copy.
            file.delete();
            return false;
        }
        return true;
    }

    public static void clearBitmapCache(Context context) {
        // listFiles returns null if the directory cannot be listed; only files directly inside are
        // deleted.
        File[] cacheFiles = getBitmapCacheDir(context).listFiles();
        if (cacheFiles != null) {
            for (File cacheFile : cacheFiles) {
                cacheFile.delete();
            }
        }
    }

    public static int getLocalizedImageIdForImageName(Context context, String imageName) {
        // getIdentifier returns 0 when there is no drawable with that name in this package.
        return context.getResources().getIdentifier(imageName,
                "drawable", context.getPackageName());
    }

    public static void displayFlashVisualEffectOnViewWithDuration(final View pnlFlash, int durationMs) {
        //"Flash" effect on screen...
        pnlFlash.setVisibility(View.VISIBLE);
        // Alpha goes from fully opaque to transparent over durationMs, and at the end the panel is
        // set to GONE.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(durationMs);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pnlFlash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pnlFlash.startAnimation(alphaAnimation);
    }
}
