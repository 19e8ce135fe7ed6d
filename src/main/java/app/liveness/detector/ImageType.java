package app.liveness.detector;

/** The images ProcessedFrame.getImage makes. */
public enum ImageType {
    /**
     * AUDIT is scaled to the preview size and quality, and FAR_ORIGINAL_SIZE keeps the full frame.
     * BLINK and NEAR are scaled to Config.resultPictureSize.
     */
    AUDIT,
    BLINK,
    FAR_ORIGINAL_SIZE,
    NEAR
}
