package app.liveness.detector;

import android.content.res.AssetManager;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Set;

import model.FaceModel;
import network.HttpClient;
import tracking.Feature;
import util.JsonUtil;

/** The library's own settings, and its calls to the server and the face model. */
public class Settings {
    public static int frameQueueCapacity = 3;
    public static int faceQueueCapacity = 3;
    /**
     * These values are reported through NativeBridge.getConfigJson.
     */
    public static int preprocessThreads = 2;
    /** Millis the user gets to place the face before frames are analysed. */
    public static int prepareWaitMillis = 0;
    public static int metricsWindow = 30;
    public static int latencyFlag = 0;
    /**
     * Starts empty, so every feature is off until one is added. The set is shared by the whole
     * process.
     */
    public static final Set<Feature> features = EnumSet.noneOf(Feature.class);
    public static boolean blinkUpdateEnabled = true;
    /**
     * Volatile because other threads read it without a lock.
     */
    public static volatile boolean cancelled;
    public static boolean offline;
    public static String appId = "";
    /** JSON: "a" turns the DV token on, "b" and "c" are its init arguments, "d" its domain. */
    public static String dvConfig = "";

    public static int getFrameQueueCapacity() {
        return frameQueueCapacity;
    }

    public static int getFaceQueueCapacity() {
        return faceQueueCapacity;
    }

    public static int getPreprocessThreads() {
        return preprocessThreads;
    }

    public static int getPrepareWaitMillis() {
        return prepareWaitMillis;
    }

    public static int getMetricsWindow() {
        return metricsWindow;
    }

    public static int getLatencyFlag() {
        return latencyFlag;
    }

    public static boolean isFeatureEnabled(Feature feature) {
        return features.contains(feature);
    }

    public static boolean isBlinkUpdateEnabled() {
        return blinkUpdateEnabled;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static boolean isOffline() {
        return offline;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDvConfig() {
        return dvConfig;
    }

    /** The licence check: the server's answer, empty when none came. */
    public static String fetchAuthResponse(String deviceId) {
        JSONObject request = new JSONObject();
        JsonUtil.put(request, "device_id", deviceId);
        JsonUtil.put(request, "app_id", appId);
        JsonUtil.put(request, "sdk_version", Config.getSdkVersion());
        // The request carries the device id, appId and the SDK version.
        return HttpClient.post("/auth", request.toString().getBytes(Charset.forName("UTF-8"))).getBody();
    }

    /** A handle to the face model, 0 when it could not be loaded. */
    public static long initModel(AssetManager assets) {
        // 0 means the model failed to load and cannot be passed to detectFace.
        return FaceModel.load();
    }

    /** The model's JSON answer for one upright brightness frame and the action it waits for. */
    public static String detectFace(long handle, byte[] faceData, int width, int height, int action) {
        // faceData is ProcessedFrame.faceData: width*height upright brightness bytes.
        return FaceModel.detect(handle, faceData, width, height, action);
    }

    public static void releaseModel(long handle) {
        FaceModel.release(handle);
    }
}
