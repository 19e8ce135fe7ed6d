package config;

/** Camera options an app may set in Config.cameraConfig. */
public class CameraConfig {
    /** Seconds after init at which one preview frame is kept for upload; null keeps none. */
    public Float delay;
    public boolean auditEnabled;

    /**
     * May return null, so check it before unboxing.
     */
    public Float getDelay() {
        return delay;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }
}
