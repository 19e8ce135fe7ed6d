package detection;

/** The action a session waits for; mInterValue is how the model is told of it. */
public enum DetectionState {
    BLINK(1),
    DONE(0);

    public final int mInterValue;

    DetectionState(int interValue) {
        mInterValue = interValue;
    }
}
