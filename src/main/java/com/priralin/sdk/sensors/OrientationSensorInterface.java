package com.priralin.sdk.sensors;

public interface OrientationSensorInterface {
    /**
     * Receives the device rotation as a 4x4 rotation matrix.
     */
    void onDeviceMotionChanged(float[] mat);
}
