/*
 * Registers this object for rotation vector events at game rate between start and stop, and turns
 * each event into a 4x4 rotation matrix for the listener. The sensor is looked up once at
 * construction. Without a sensor manager or a rotation vector sensor, start does nothing and
 * deviceSupports360Experiences reports false. start and stop share the started flag under the
 * object's lock.
 */
package com.priralin.sdk.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the rotation vector sensor into rotation matrices for its listener while started.
 */
public class OrientationHelper implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final OrientationSensorInterface listener;
    private boolean started = false;

    public OrientationHelper(Context context, OrientationSensorInterface listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.rotationSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
    }

    /**
     * 360 experiences follow the device rotation, so they need the rotation vector sensor.
     */
    public boolean deviceSupports360Experiences() {
        return this.rotationSensor != null;
    }

    /**
     * Calling it again while started does nothing.
     */
    public synchronized void start() {
        if (this.started || this.rotationSensor == null) {
            return;
        }
        // Keeps registerListener's result, so a failed registration leaves started false and a
        // later start tries again.
        this.started = this.sensorManager.registerListener(this, this.rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public synchronized void stop() {
        if (this.started) {
            this.sensorManager.unregisterListener(this);
            this.started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sixteen elements make getRotationMatrixFromVector fill a 4x4 matrix; a fresh array per
        // event means a matrix the listener keeps is never overwritten.
        float[] matrix = new float[16];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        this.listener.onDeviceMotionChanged(matrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
