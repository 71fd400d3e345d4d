package com.priralin.sdk.base;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.priralin.sdk.recording.encoders.MediaVideoEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread: passes surface events to the delegate, steps the engine once per frame,
 * and reads a drawn frame back for a requested screenshot and for a set video encoder.
 */
public class MirageRenderer implements GLSurfaceView.Renderer {
    public interface Delegate {
        void onSurfaceCreated();
        void onSurfaceChanged(int width, int height);
        void onScreenshotReady(Bitmap bitmap);
    }

    private final MirageActivity activity;
    private volatile boolean screenshotRequested = false;
    private volatile boolean surfaceDestroyed = false;
    private volatile MediaVideoEncoder videoEncoder = null;
    private int width;
    private int height;

    MirageRenderer(MirageActivity activity) {
        this.activity = activity;
    }

    /**
     * The next drawn frame is handed to the delegate's onScreenshotReady on the UI thread.
     */
    public void requestScreenshot() {
        this.screenshotRequested = true;
    }

    /**
     * Null stops handing frames over.
     */
    public void setVideoEncoder(MediaVideoEncoder encoder) {
        this.videoEncoder = encoder;
    }

    /**
     * After this no frame steps the engine, which is being torn down.
     */
    public void onSurfaceDestroyed() {
        this.surfaceDestroyed = true;
        this.videoEncoder = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.activity.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        this.activity.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        MirageSimulation simulation = this.activity.getSimulation();
        if (this.surfaceDestroyed || simulation == null) {
            return;
        }
        simulation.step();
        MediaVideoEncoder encoder = this.videoEncoder;
        if (!this.screenshotRequested && encoder == null) {
            return;
        }
        Bitmap frame = this.readFrame();
        if (this.screenshotRequested) {
            this.screenshotRequested = false;
            Bitmap screenshot = encoder != null ? frame.copy(Bitmap.Config.ARGB_8888, false) : frame;
            this.activity.runOnUiThread(() -> this.activity.onScreenshotReady(screenshot));
        }
        if (encoder != null) {
            encoder.encodeFrame(frame);
        }
    }

    /**
     * GL rows start at the bottom, so the image is flipped vertically.
     */
    private Bitmap readFrame() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(this.width * this.height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, this.width, this.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap raw = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap frame = Bitmap.createBitmap(raw, 0, 0, this.width, this.height, flip, false);
        raw.recycle();
        return frame;
    }
}
