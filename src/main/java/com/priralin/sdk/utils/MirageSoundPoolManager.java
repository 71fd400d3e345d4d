package com.priralin.sdk.utils;

import android.media.SoundPool;

/**
 * App-wide holder of the sound pool that experiences play their short sounds from.
 */
public class MirageSoundPoolManager {
    private static MirageSoundPoolManager instance;
    private SoundPool soundPool;

    public static synchronized MirageSoundPoolManager getInstance() {
        if (instance == null) {
            instance = new MirageSoundPoolManager();
        }
        return instance;
    }

    /**
     * Frees the loaded sounds when an experience ends.
     */
    public synchronized void release() {
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
    }
}
