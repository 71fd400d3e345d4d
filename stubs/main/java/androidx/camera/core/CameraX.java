// Stand-in for CameraX's camera-core library, which is not served here: the lens check, answered
// from the platform CameraManager's lens-facing characteristics.
package androidx.camera.core;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class CameraX {

    public enum LensFacing {
        FRONT, BACK
    }

    public static boolean hasCameraWithLensFacing(LensFacing lensFacing) throws CameraInfoUnavailableException {
        int wanted = lensFacing == LensFacing.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            // The call carries no Context; like the library, which set itself up from the process
            // at start, this takes the process's application.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == wanted) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new CameraInfoUnavailableException("Cameras cannot be listed", e);
        }
    }
}
