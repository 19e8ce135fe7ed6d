package tracking;

/** What an upload is for; its name, lower-cased, is the upload path. */
public enum DetectMode {
    /**
     * Uploads go to the path "detection".
     */
    DETECTION
}
