package tracking;

/** The detection stages in the order a session passes them; a session starts at ordinal 0. */
public enum FaceStage {
    DISTANT_FACE_CALIBRATE,
    DISTANT_FACE_CAPTURE,
    NEAR_FACE_CALIBRATE,
    NEAR_FACE_CAPTURE,
    BLINK_DETECTION,
    /**
     * Reordering the constants changes the order sessions pass through stages.
     */
    FINAL
}
