package com.priralin.sdk.recording;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMuxer;
import android.view.WindowManager;

import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.recording.encoders.MediaEncoder;
import com.priralin.sdk.recording.encoders.MediaVideoEncoder;

import java.io.File;
import java.io.IOException;

/**
 * Records what the renderer draws into an MP4 file in the video path, through a video encoder
 * and the platform MediaMuxer. Stopping reports recordingProcessing at once; the end of the
 * stream is written on a worker thread, then recordingStopped (or recordingFailed) follows on the
 * main thread together with the encoder listener's onStopped.
 */
public class MediaRecorder {
    public interface MediaRecorderListener {
        void recordingStarted();
        void recordingStopped(String filename);
        void recordingProcessing(String filename);
        void recordingFailed(String message);
    }
    private final MirageActivity activity;
    private final MediaRecorderListener listener;
    private final String name;
    private String videoPath;
    private int width;
    private int height;
    private MediaEncoder.MediaEncoderListener encoderListener;
    private MediaMuxer muxer;
    private MediaVideoEncoder videoEncoder;
    private File outputFile;
    private boolean recording = false;

    public MediaRecorder(MirageActivity activity, MediaRecorderListener listener, String name) {
        this.activity = activity;
        this.listener = listener;
        this.name = name;
    }

    /**
     * The "videos" folder of the external cache, which the file provider shares; null when there
     * is no external cache or the folder cannot be made.
     */
    public static File getVideoCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File dir = new File(cacheDir, "videos");
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    public static Point getDisplayDimensions(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setEncoderListener(MediaEncoder.MediaEncoderListener encoderListener) {
        this.encoderListener = encoderListener;
    }

    public MediaRecorderListener getListener() {
        return this.listener;
    }

    public MediaVideoEncoder getVideoEncoder() {
        return this.videoEncoder;
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Starts a new file named after the recorder and the current time. Only a video track exists,
     * so asking for audio fails. Odd sizes are rounded down to even ones for the encoder.
     */
    public void startRecording(boolean withAudio) throws IOException {
        if (withAudio) {
            throw new IllegalArgumentException("Audio recording is not supported");
        }
        this.outputFile = new File(this.videoPath, this.name + "_" + System.currentTimeMillis() + ".mp4");
        this.muxer = new MediaMuxer(this.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            this.videoEncoder = new MediaVideoEncoder(this.muxer, this.encoderListener, this.width & ~1, this.height & ~1);
            this.videoEncoder.start();
        } catch (IOException | RuntimeException e) {
            this.muxer.release();
            this.outputFile.delete();
            throw e;
        }
        this.recording = true;
        if (this.listener != null) {
            this.listener.recordingStarted();
        }
    }

    public void stopRecording() {
        if (!this.recording) {
            return;
        }
        this.recording = false;
        final String path = this.outputFile.getAbsolutePath();
        final MediaVideoEncoder encoder = this.videoEncoder;
        final MediaMuxer muxer = this.muxer;
        if (this.listener != null) {
            this.listener.recordingProcessing(path);
        }
        new Thread(() -> {
            String failure = null;
            try {
                encoder.finish();
                // Throws when no frame reached the file, as the muxer never started.
                muxer.stop();
            } catch (RuntimeException e) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            try {
                // Releasing a muxer whose stop failed can throw again.
                muxer.release();
            } catch (RuntimeException e) {
                failure = failure != null ? failure : e.toString();
            }
            final String message = failure;
            this.activity.runOnUiThread(() -> {
                if (message != null) {
                    new File(path).delete();
                }
                if (this.listener != null) {
                    if (message == null) {
                        this.listener.recordingStopped(path);
                    } else {
                        this.listener.recordingFailed(message);
                    }
                }
                if (this.encoderListener != null) {
                    this.encoderListener.onStopped(encoder);
                }
            });
        }).start();
    }

    /**
     * Drops the running recording and deletes its file. The listener hears recordingStopped(null):
     * nothing was saved.
     */
    public void cancelRecording() {
        if (!this.recording) {
            return;
        }
        this.recording = false;
        this.videoEncoder.release();
        try {
            this.muxer.release();
        } catch (RuntimeException e) {
            // A started muxer tries to finish the file on release; the file is dropped anyway.
        }
        this.outputFile.delete();
        if (this.listener != null) {
            this.listener.recordingStopped(null);
        }
        if (this.encoderListener != null) {
            this.encoderListener.onStopped(this.videoEncoder);
        }
    }

    /**
     * Called for each encoder that stopped. The recording has a single encoder, so the recorder
     * can be dropped, unless a new recording already started on it.
     */
    public boolean onEncoderStopped() {
        if (this.recording) {
            return false;
        }
        this.videoEncoder = null;
        return true;
    }
}
