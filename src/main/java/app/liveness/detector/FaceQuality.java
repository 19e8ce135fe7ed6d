package app.liveness.detector;

/** How good a face is, from 0 to 1. */
public class FaceQuality {
    /**
     * Starts at 0. FrameResult.parse sets it from "score", and uses 0 when that key is missing.
     */
    public float score;
}
