package app.liveness.detector;

import com.datavisor.vangogh.face.DVTokenClient;

import config.CameraConfig;
import util.ImageUtil;

/** Settings the host app gives the library. */
public class Config {
    /** Millis a session may take to its final images. */
    public static long timeoutLimit = 10000;
    /** Millis a session may go on after its final images. */
    public static long sessionTimeout = 20000;
    /**
     * When null, SessionLogger.getAuditConfig returns null and the report carries no audit
     * settings.
     */
    public static CameraConfig cameraConfig;
    public static String auth_way = "sdk";
    /** The camera facing. */
    public static int mode = ImageUtil.getDefaultMode();
    /** Longer side of the result pictures, in pixels. */
    public static int resultPictureSize = 600;
    /**
     * All settings here are static, so one value holds for every session in the process until the
     * host changes it.
     */
    public static String sdkVersion = "1.0.0";
    public static String version = "1.0.0";
    public static String appName = "";
    public static DVTokenClient dvClient;
    /** The liveness server, such as "http://host:port"; null sends nothing. */
    public static String serverUrl;
    /**
     * Millis a network call may wait.
     */
    public static int networkTimeoutMillis = 10000;

    public static int getMode() {
        return mode;
    }

    public static int getResultPictureSize() {
        return resultPictureSize;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static String getVersion() {
        return version;
    }

    public static String getAppName() {
        return appName;
    }

    public static DVTokenClient getDvClient() {
        return dvClient;
    }
}
