/*
 * Builds a new NV21 frame of the target size on each resize call, copying the nearest source
 * sample for every luma byte and every V/U pair.
 */
package com.priralin.sdk.utils;

import android.content.Context;

/**
 * Scales NV21 camera frames (a Y plane, then interleaved V/U at half resolution) from one size
 * to another by nearest neighbour.
 */
public class VideoFrameUtils {
    private final int srcWidth, srcHeight, dstWidth, dstHeight;

    public VideoFrameUtils(Context context, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.dstWidth = dstWidth;
        this.dstHeight = dstHeight;
    }

    public byte[] resize(byte[] frame) {
        byte[] out = new byte[dstWidth * dstHeight * 3 / 2];
        for (int y = 0; y < dstHeight; y++) {
            // Integer division picks the source row; e.g. with srcHeight 480 and dstHeight 240,
            // output row 3 reads source row 6.
            int srcRow = (y * srcHeight / dstHeight) * srcWidth;
            for (int x = 0; x < dstWidth; x++) {
                out[y * dstWidth + x] = frame[srcRow + x * srcWidth / dstWidth];
            }
        }
        int srcUv = srcWidth * srcHeight;
        int dstUv = dstWidth * dstHeight;
        for (int y = 0; y < dstHeight / 2; y++) {
            int srcRow = srcUv + (y * srcHeight / dstHeight) * srcWidth;
            for (int x = 0; x < dstWidth / 2; x++) {
                // Picks the source V/U pair and doubles its index into a byte offset, so V and U
                // stay paired; e.g. srcWidth 640 and dstWidth 320 take output pair 5 from source
                // bytes 20 and 21.
                int src = srcRow + 2 * (x * srcWidth / dstWidth);
                out[dstUv + y * dstWidth + 2 * x] = frame[src];
                out[dstUv + y * dstWidth + 2 * x + 1] = frame[src + 1];
            }
        }
        return out;
    }
}
