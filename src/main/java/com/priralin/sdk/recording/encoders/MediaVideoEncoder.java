package com.priralin.sdk.recording.encoders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;

/**
 * H.264 video track. The renderer hands over each drawn frame with encodeFrame; the frame is
 * scaled to the recording size and converted to YUV 4:2:0 semi-planar (NV12) for the codec.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private final int width;
    private final int height;
    private final int[] argb;
    private final byte[] yuv;

    /**
     * width and height must be even.
     */
    public MediaVideoEncoder(MediaMuxer muxer, MediaEncoderListener listener, int width, int height) throws IOException {
        super(MediaCodec.createEncoderByType(MIME_TYPE), muxer, listener);
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
        this.yuv = new byte[width * height * 3 / 2];
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            this.codec.release();
            throw e;
        }
    }

    /**
     * Called by the renderer on the GL thread for each frame while this encoder is set. Frames
     * arriving before start or after stop are ignored.
     */
    public void encodeFrame(Bitmap frame) {
        if (!isCapturing()) {
            return;
        }
        Bitmap scaled = (frame.getWidth() == this.width && frame.getHeight() == this.height)
                ? frame : Bitmap.createScaledBitmap(frame, this.width, this.height, true);
        scaled.getPixels(this.argb, 0, this.width, 0, 0, this.width, this.height);
        int chroma = this.width * this.height;
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int pixel = this.argb[y * this.width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // BT.601 limited range.
                this.yuv[y * this.width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = chroma + (y / 2) * this.width + x;
                    this.yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    this.yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        encode(this.yuv);
    }
}
