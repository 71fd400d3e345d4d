package com.priralin.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Surface;

public class BitmapUtils {
    /**
     * Returns a copy of the portrait screenshot with the overlay in the bottom-right corner of the
     * picture as it will be saved: the saved picture is turned by the device orientation
     * (ROTATION_90 a quarter turn counter-clockwise, ROTATION_180 a quarter turn clockwise), so
     * the overlay is turned the other way and put in the corner that ends up bottom-right.
     * The overlay is drawn a quarter of the shorter side wide.
     */
    public static Bitmap applyScreenshotOverlay(Context context, Bitmap screenshot, Bitmap overlay, int orientation) {
        Bitmap result = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        if (overlay == null) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        float margin = 16 * context.getResources().getDisplayMetrics().density;
        float scale = Math.min(width, height) / 4f / overlay.getWidth();
        float w = overlay.getWidth() * scale;
        float h = overlay.getHeight() * scale;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (orientation == Surface.ROTATION_90) {
            matrix.postRotate(90);
            matrix.postTranslate(margin + h, height - margin - w);
        } else if (orientation == Surface.ROTATION_180) {
            matrix.postRotate(-90);
            matrix.postTranslate(width - margin - h, margin + w);
        } else {
            matrix.postTranslate(width - margin - w, height - margin - h);
        }
        new Canvas(result).drawBitmap(overlay, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
