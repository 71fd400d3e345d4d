// Stand-in for CameraX's camera-core library, which is not served here: thrown when the cameras cannot be asked.
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
