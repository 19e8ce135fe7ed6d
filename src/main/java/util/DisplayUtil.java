package util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class DisplayUtil {
    /** Sensor orientations of the usual phone cameras. */
    public static final int FRONT_SENSOR = 270;
    public static final int BACK_SENSOR = 90;

    /**
     * The angle that turns the camera's frames upright for the display's rotation. The mode is
     * the camera facing.
     */
    public static int getRotation(int mode, Activity activity) {
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (mode == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so the display's rotation adds to the sensor's. For
            // example, 0 degrees gives 90, and 90 degrees gives 0.
            return (360 - (FRONT_SENSOR + degrees) % 360) % 360;
        }
        // For example, 0 degrees gives 90, and 270 degrees gives 180.
        return (BACK_SENSOR - degrees + 360) % 360;
    }
}
