package com.priralin.sdk.base;

import android.opengl.GLSurfaceView;

/**
 * The GL surface the engine draws the camera image and experiences on.
 */
public class MirageView extends GLSurfaceView {
    private final MirageRenderer renderer;

    MirageView(MirageActivity activity) {
        super(activity);
        this.setEGLContextClientVersion(2);
        this.renderer = new MirageRenderer(activity);
        this.setRenderer(this.renderer);
    }

    public MirageRenderer getRenderer() {
        return this.renderer;
    }
}
