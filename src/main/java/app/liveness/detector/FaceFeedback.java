package app.liveness.detector;

import detection.DetectionResultCode;

/** What the app is told of a frame. */
public class FaceFeedback {
    public final DetectionResultCode code;
    /**
     * visible, score and distance start as false, null and 0 until they are filled in. A 0
     * distance reads as distant, not as no face.
     */
    public boolean visible;
    public FaceQuality score;
    /** FrameResult.distance: -1 no face, 0 distant, 1 near. */
    public int distance;

    public FaceFeedback(DetectionResultCode code) {
        this.code = code;
    }
}
