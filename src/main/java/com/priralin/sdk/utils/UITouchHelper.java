package com.priralin.sdk.utils;

import android.view.MotionEvent;

import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.base.MirageSimulation;

/**
 * Forwards screen touches to the engine as {x, y} points. Moves and ends are forwarded only for
 * a touch whose start the engine saw since the last reset.
 */
public class UITouchHelper {
    private boolean touchActive = false;

    public boolean onTouchEvent(MotionEvent event, MirageActivity activity, MirageSimulation simulation) {
        if (simulation == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                this.touchActive = true;
                simulation.onTouchBegan(pointOf(event, event.getActionIndex()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (this.touchActive) {
                    float[][] points = new float[event.getPointerCount()][];
                    for (int i = 0; i < points.length; i++) {
                        points[i] = new float[]{event.getX(i), event.getY(i)};
                    }
                    simulation.onTouchMoved(points);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (this.touchActive) {
                    simulation.onTouchEnded(pointOf(event, event.getActionIndex()));
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    this.touchActive = false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (this.touchActive) {
                    simulation.onTouchCancelled(event.getX(), event.getY());
                }
                this.touchActive = false;
                return true;
        }
        return false;
    }

    private static float[][] pointOf(MotionEvent event, int index) {
        return new float[][]{{event.getX(index), event.getY(index)}};
    }

    /**
     * Drops the touch in progress, e.g. when the tracked target changes under the finger.
     */
    public void reset() {
        this.touchActive = false;
    }
}
