package detection;

/** What the model says of a frame, and what the app is told to show. */
public enum DetectionResultCode {
    OK,
    /**
     * The frame completed the action being waited for.
     */
    OK_ACTIONDONE,
    FACECAPTURE,
    FACENOTCENTER,
    PLEASE_BLINK
}
