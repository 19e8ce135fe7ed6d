/*
 * Builds a JSON session report in info, with times in millis since construction. The constructor
 * puts the events, frames, errors and stage-frame arrays into info by reference, so anything
 * appended later shows up there. Other members set or overwrite keys in info through putValue,
 * which holds the logger's lock, and the mark methods record elapsed times. build adds the two
 * cost summaries and the frame counts, then wraps info under "info", and toPayload turns that
 * report into text.
 */
package app.liveness.detector;

import android.content.Context;
import android.hardware.Camera;

import org.json.JSONArray;
import org.json.JSONObject;

import config.CameraConfig;
import detection.AbortReason;
import detection.DetectionResultCode;
import detection.DetectionState;
import tracking.FaceStage;
import util.JsonUtil;
import util.LogUtil;
import util.RunningAverage;

/**
 * The session report: what happened and when (millis since the session began), under "info".
 * Several threads write it, so every member holds the logger's lock.
 */
public class SessionLogger {
    /**
     * elapsed and markStageStart both measure from this moment.
     */
    public final long startTime = System.currentTimeMillis();
    public final JSONObject info = new JSONObject();
    public final JSONArray events = new JSONArray();
    public final JSONArray frames = new JSONArray();
    public final JSONArray errors = new JSONArray();
    public final JSONArray stageFrames = new JSONArray();
    /**
     * The two averages reach info only when build summarises them.
     */
    public final RunningAverage modelCost = new RunningAverage();
    public final RunningAverage frameCost = new RunningAverage();
    public boolean debugMode;
    public int discardFrameCount;
    public int cameraFrameCount;
    public int detectedFrames;
    public int rollbackCount;
    public String finalReason;

    /**
     * start_time is the only absolute time; the marks and event times are relative to it.
     */
    public SessionLogger(Context context) {
        putValue("package", context.getPackageName());
        putValue("start_time", startTime);
        putValue("events", events);
        putValue("frames", frames);
        putValue("errors", errors);
        putValue("stage_frames", stageFrames);
    }

    /**
     * build can run more than once, and each run overwrites the summary and count keys with
     * current values. The report holds info itself, so writes made after build still change it.
     */
    public synchronized JSONObject build() {
        putValue("model_cost", modelCost.getSummary());
        putValue("frame_cost", frameCost.getSummary());
        putValue("camera_frame_count", cameraFrameCount);
        putValue("discard_frame_count", discardFrameCount);
        JSONObject report = new JSONObject();
        JsonUtil.put(report, "info", info);
        return report;
    }

    /**
     * Serialising under the lock makes this logger's synchronized writers wait until the text is
     * done.
     */
    public synchronized String toPayload(JSONObject report) {
        return report.toString();
    }

    public synchronized void putValue(String key, Object value) {
        JsonUtil.put(info, key, value);
    }

    /**
     * Each entry is {"e": key, "t": elapsed millis, "v": value}. In debug mode a null value logs
     * only the key.
     */
    public synchronized void logEventValue(String key, Object value) {
        JSONObject entry = new JSONObject();
        JsonUtil.put(entry, "e", key);
        JsonUtil.put(entry, "t", elapsed());
        JsonUtil.put(entry, "v", value);
        events.put(entry);
        if (debugMode) LogUtil.log(key + (value == null ? "" : " " + value));
    }

    public synchronized void handleError(Throwable error) {
        // String.valueOf turns a null error into "null".
        errors.put(String.valueOf(error));
        LogUtil.log("error: " + error);
    }

    public synchronized void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Reads only the final startTime, so it needs no lock.
     */
    public long elapsed() {
        return System.currentTimeMillis() - startTime;
    }

    public synchronized void mark(String key) {
        // A repeated key is overwritten; for example, marking 1,250 ms after start stores 1250.
        putValue(key, elapsed());
    }

    public void markAuthStart() {
        mark("auth_start");
    }

    public void markNativeReady() {
        mark("native_ready");
    }

    public void markFirstFrameStart() {
        mark("first_frame");
    }

    public void markStageStart(long time) {
        // Takes an absolute time; for example, startTime + 3000 stores 3000. A time before
        // startTime gives a negative value.
        putValue("stage_start", time - startTime);
    }

    public void markFinalImages() {
        mark("final_images");
    }

    public void markFaceMetaStart() {
        mark("face_meta_start");
    }

    /** One more camera frame, and the time of the last one. */
    public synchronized void countCameraFrame() {
        cameraFrameCount++;
        // Overwritten on every frame, so it ends up holding the time of the last camera frame.
        mark("last_camera_frame");
    }

    public void finishFinal() {
        mark("final");
    }

    public synchronized void finishSuccess() {
        // If both finish methods run, the later call's result and finish values win.
        putValue("result", "success");
        mark("finish");
    }

    public synchronized void finishFailure() {
        putValue("result", "failure");
        mark("finish");
    }

    public void finishFaceMetaData() {
        mark("face_meta_finish");
    }

    public synchronized void countDiscardFrame() {
        discardFrameCount++;
    }

    public synchronized int getDiscardFrameCount() {
        return discardFrameCount;
    }

    public synchronized int getCameraFrameCount() {
        return cameraFrameCount;
    }

    /** The detected frame count at the end of each stage. */
    public synchronized void recordFrameCount() {
        // Appends the value last given to setFrameIndex, or 0 if none has been given yet.
        stageFrames.put(detectedFrames);
    }

    public synchronized String getFinalReason() {
        return finalReason;
    }

    public JSONObject getAuditConfig() {
        CameraConfig config = Config.cameraConfig;
        // Without a camera config there is no audit section at all.
        if (config == null) return null;
        JSONObject audit = new JSONObject();
        JsonUtil.put(audit, "enabled", config.isAuditEnabled());
        JsonUtil.put(audit, "delay", config.getDelay());
        return audit;
    }

    public synchronized void setAuthResult(boolean success, String message) {
        putValue("auth_success", success);
        putValue("auth_message", message);
    }

    public void setAuthResponse(String response) {
        putValue("auth_response", response);
    }

    public void setRotation(int rotation) {
        putValue("rotation", rotation);
    }

    public void setPreviewSize(Camera.Size size) {
        putValue("preview_size", size.width + "x" + size.height);
    }

    public void setState(DetectionState state) {
        // A null state is stored as null rather than as a name.
        putValue("state", state == null ? null : state.name());
    }

    public synchronized void setFrameIndex(int index) {
        // Also the count that recordFrameCount appends at the end of each stage.
        detectedFrames = index;
        putValue("detected_frames", index);
    }

    public void setPreprocessIndex(int index) {
        putValue("preprocessed_frames", index);
    }

    public synchronized void setFirstCaptureStage(FaceStage stage) {
        // Only the first stage is kept; later calls are ignored.
        if (!info.has("first_capture_stage")) putValue("first_capture_stage", stage.name());
    }

    public synchronized void setRollback(DetectionResultCode code) {
        // Pre-increment, so the first rollback stores 1.
        putValue("rollback_count", ++rollbackCount);
        putValue("rollback_code", String.valueOf(code));
    }

    public synchronized void setAbort(AbortReason reason, boolean finalImagesReady) {
        putValue("abort_reason", reason.name());
        putValue("abort_after_final_images", finalImagesReady);
    }

    public void setFinalImagesReady(boolean ready) {
        putValue("final_images_ready", ready);
    }

    public synchronized void setRptCounts(int total, int window) {
        putValue("rpt_total", total);
        putValue("rpt_window", window);
    }

    public synchronized void setFaceCounts(int preprocessed, int discarded, int detected) {
        putValue("preprocess_frame_count", preprocessed);
        putValue("discard_preprocess_frame_count", discarded);
        putValue("detected_frame_count", detected);
    }

    public synchronized void setWaitCounts(int preprocessWaits, int modelWaits) {
        putValue("preprocess_wait_times", preprocessWaits);
        putValue("model_wait_times", modelWaits);
    }

    public void setCallbackStats(JSONObject summary) {
        putValue("callback_stats", summary);
    }

    public void setNearCostStats(JSONObject summary) {
        putValue("near_cost_stats", summary);
    }

    public void setFinalCostStats(JSONObject summary) {
        putValue("final_cost_stats", summary);
    }

    public void setSessionParams(SessionToken token) {
        putValue("session", token == null ? null : token.id);
    }

    public void setUploadResult(String result) {
        putValue("upload_result", result);
    }

    public synchronized void recordFailure(String reason) {
        // getFinalReason returns this value; a later failure overwrites it.
        finalReason = reason;
        putValue("failure", reason);
    }

    public synchronized void recordFrame(ProcessedFrame image, FrameResult result, boolean finalImagesReady) {
        JSONObject entry = new JSONObject();
        JsonUtil.put(entry, "id", image.frameId);
        // A FrameResult whose parse failed has a null stage, code or quality: String.valueOf
        // writes "null", and the score is null.
        JsonUtil.put(entry, "stage", String.valueOf(result.stage));
        JsonUtil.put(entry, "code", String.valueOf(result.resultCode));
        JsonUtil.put(entry, "score", result.quality == null ? null : result.quality.score);
        JsonUtil.put(entry, "final", finalImagesReady);
        frames.put(entry);
    }

    public void recordFrameTime(int modelMillis, int index, int totalMillis) {
        // Model time and whole-frame time feed the two averages that build summarises.
        modelCost.add(modelMillis);
        frameCost.add(totalMillis);
    }

    public void recordPreprocessFrame(int frameId, int count) {
        // Only the latest id is kept; each call overwrites the previous one.
        putValue("last_preprocessed_frame_id", frameId);
    }

    public void resetDistantStage(Object reason) {
        // String.valueOf turns a null reason into "null".
        logEventValue("reset_distant", String.valueOf(reason));
    }

    public void resetNearStage(Object reason) {
        logEventValue("reset_near", String.valueOf(reason));
    }
}
