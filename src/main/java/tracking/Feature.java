package tracking;

/** Optional behaviours, switched on through Settings.features. */
public enum Feature {
    COLLECT_BACK_IMAGE,
    COLLECT_PREVIEW_IMAGE,
    CRASH,
    /**
     * Turns on MetricsRecorder's frame window.
     */
    RPT_FRAME
}
