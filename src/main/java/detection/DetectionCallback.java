package detection;

import app.liveness.detector.FaceFeedback;

/** The app's side of detection; calls come on the detection thread. */
public interface DetectionCallback {
    void onFeedback(FaceFeedback feedback);

    /** Returns the next state; DONE ends detection. */
    DetectionState onActionDone(FaceFeedback feedback);

    void onAbort(AbortReason reason);

    void onFinalImagesReady();

    /**
     * The time left, in milliseconds.
     */
    void onRemainingTime(long millis);
}
