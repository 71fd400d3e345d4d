package com.priralin.sdk.recording.encoders;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * One track of a recording: a platform encoder (MediaCodec with byte-buffer input) whose output
 * goes into the recorder's MediaMuxer. The muxer is started once the encoder reports its output
 * format. Input and draining run under this object's lock, so frames from the GL thread and the
 * final drain never overlap.
 */
public abstract class MediaEncoder {
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);
        void onStopped(MediaEncoder encoder);
    }
    private static final long TIMEOUT_US = 10000;
    /**
     * Waits of TIMEOUT_US for the end of the stream before the encoder counts as stuck.
     */
    private static final int MAX_EOS_WAITS = 300;
    protected final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaEncoderListener listener;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private volatile boolean capturing = false;
    private long startNanos;
    private RuntimeException error = null;

    MediaEncoder(MediaCodec codec, MediaMuxer muxer, MediaEncoderListener listener) {
        this.codec = codec;
        this.muxer = muxer;
        this.listener = listener;
    }

    public synchronized void start() {
        this.codec.start();
        this.startNanos = System.nanoTime();
        this.capturing = true;
        if (this.listener != null) {
            this.listener.onPrepared(this);
        }
    }

    /**
     * Queues one input sample stamped with the time since start, then writes whatever output is
     * ready. A codec failure stops the capture; finish then reports it.
     */
    synchronized void encode(byte[] data) {
        if (!this.capturing) {
            return;
        }
        try {
            int index = this.codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = this.codec.getInputBuffer(index);
                input.clear();
                input.put(data);
                this.codec.queueInputBuffer(index, 0, data.length, (System.nanoTime() - this.startNanos) / 1000, 0);
            }
            drain(false);
        } catch (RuntimeException e) {
            this.error = e;
            this.capturing = false;
        }
    }

    boolean isCapturing() {
        return this.capturing;
    }

    /**
     * Signals the end of the stream, writes the remaining output and releases the codec. Throws
     * when encoding failed before or the codec does not finish.
     */
    public synchronized void finish() {
        this.capturing = false;
        try {
            if (this.error != null) {
                throw this.error;
            }
            int index = this.codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                throw new IllegalStateException("Encoder has no input buffer for the end of stream");
            }
            this.codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - this.startNanos) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            this.codec.stop();
        } finally {
            this.codec.release();
        }
    }

    /**
     * Drops the encoder without finishing the stream.
     */
    public synchronized void release() {
        this.capturing = false;
        this.codec.release();
    }

    private void drain(boolean endOfStream) {
        int waits = 0;
        while (true) {
            int index = this.codec.dequeueOutputBuffer(this.bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                if (++waits > MAX_EOS_WAITS) {
                    throw new IllegalStateException("Encoder did not finish the stream");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.trackIndex = this.muxer.addTrack(this.codec.getOutputFormat());
                this.muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = this.codec.getOutputBuffer(index);
                // Codec config data already travelled with the output format.
                boolean config = (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && this.bufferInfo.size > 0 && this.trackIndex >= 0) {
                    output.position(this.bufferInfo.offset);
                    output.limit(this.bufferInfo.offset + this.bufferInfo.size);
                    this.muxer.writeSampleData(this.trackIndex, output, this.bufferInfo);
                }
                this.codec.releaseOutputBuffer(index, false);
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
