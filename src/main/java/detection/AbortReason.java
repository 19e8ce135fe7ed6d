package detection;

/** Why detection stopped before it finished. */
public enum AbortReason {
    /**
     * Detection ran past the time it was given.
     */
    TIMEOUT
}
