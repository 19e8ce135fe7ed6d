package app.liveness.detector;

import android.graphics.Bitmap;
import android.hardware.Camera;

import tracking.FaceStage;

/** The app's camera, handed in through LivenessDetector.setCameraSession. */
public interface CameraSession {
    /** What the preview shows now, or null. */
    Bitmap getBitmap();

    Camera getCamera();

    Camera.Size getPreviewSize();

    boolean isFront();

    /** Gets back each analysed frame's data, as a camera preview callback would. */
    void onPreviewFrame(byte[] data, Camera camera);

    /**
     * Told of each stage the detection reaches.
     */
    void onStageChanged(FaceStage stage);

    /**
     * Text that is only for debugging.
     */
    void showDebugInfo(String info);
}
