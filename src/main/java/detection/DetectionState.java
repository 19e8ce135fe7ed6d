package detection;

/** The action a session waits for, and the number that tells the model of it. */
public enum DetectionState {
    BLINK(1),
    /**
     * Sends 0 to the model, so no action is waited for.
     */
    DONE(0);

    public final int action;

    DetectionState(int action) {
        this.action = action;
    }
}
