/*
 * A process-wide static store for one session. As frames are chosen, the update, mark and save
 * methods keep JPEGs and buffers and add a timed entry to logs. encryptPayload then gathers the
 * stored images and the DV token into one encrypted JSON body. saveUploadResult takes the server's
 * verdict and can turn FailureState to SUCCESS, and clear empties the store for the next session.
 * The synchronized methods share the class lock; the getters, isFrameEmpty, getConfigJson,
 * getDebugInfo, saveReport and shouldDeleteFile run without it.
 */
package app.liveness.detector;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import auth.AuthResult;
import model.FaceModel;
import security.Keys;
import util.JsonUtil;

/**
 * The session's native-side store, plain Java here: the chosen frames, the final images, the
 * session's log and the results that the upload carries.
 */
public class NativeBridge {
    public static int previewImageSize = 480;
    public static int previewImageQuality = 80;
    public static int cameraWaitMillis = 1000;
    /**
     * 1 << 20 is 1,048,576 bytes, the largest report that shouldDeleteFile keeps.
     */
    public static long maxReportBytes = 1 << 20;

    public static byte[] previewFrame;
    public static byte[] distantBuffer;
    public static byte[] nearBuffer;
    public static byte[] distantPreview;
    public static byte[] nearPreview;
    public static byte[] finalImage;
    public static byte[] finalOriginal;
    public static byte[] finalPreview;
    public static byte[] distantOriginal;
    public static byte[] nearImage;
    public static byte[] blinkImage;
    public static byte[] auditFrame;
    public static float auditQuality;
    public static int auditDelayMillis;
    public static String uploadResult;
    public static long uploadTime;
    public static boolean faceMetaSuccess;
    public static String dvToken;
    public static int dvCode;
    public static long dvTime;
    /**
     * clear swaps in a new array instead of emptying this one, so text already taken from
     * getSessionLogs stays as it was.
     */
    public static JSONArray logs = new JSONArray();

    /**
     * Each entry is {"e": event, "t": wall-clock millis}, so the times are absolute, unlike
     * SessionLogger's times, which count from the session start.
     */
    public static synchronized void log(String what) {
        JSONObject entry = new JSONObject();
        JsonUtil.put(entry, "e", what);
        JsonUtil.put(entry, "t", System.currentTimeMillis());
        logs.put(entry);
    }

    /**
     * A null array and a zero-length array both count as empty.
     */
    public static boolean isFrameEmpty(byte[] frame) {
        return frame == null || frame.length == 0;
    }

    /**
     * Only the latest preview is dropped; the chosen buffers and the final images stay until
     * clear.
     */
    public static synchronized void clearFrameCache() {
        previewFrame = null;
    }

    /**
     * With the defaults the values are 480, 80 and 1000, then Settings' 3, 3 and 2.
     */
    public static String getConfigJson() {
        JSONObject config = new JSONObject();
        JsonUtil.put(config, "previewImageSize", previewImageSize);
        JsonUtil.put(config, "previewImageQuality", previewImageQuality);
        JsonUtil.put(config, "cameraWaitMillis", cameraWaitMillis);
        JsonUtil.put(config, "frameQueueCapacity", Settings.getFrameQueueCapacity());
        JsonUtil.put(config, "faceQueueCapacity", Settings.getFaceQueueCapacity());
        JsonUtil.put(config, "preprocessThreads", Settings.getPreprocessThreads());
        return config.toString();
    }

    /**
     * The handle is the one Settings.initModel returned.
     */
    public static String getDebugInfo(long handle) {
        return FaceModel.debugInfo(handle);
    }

    /** Keeps the frame as the latest preview and hands it back for the camera session. */
    public static synchronized byte[] convertPreviewData(byte[] yuv, long time) {
        // The array is kept by reference and not copied, so a caller that refills the same buffer
        // also changes previewFrame.
        previewFrame = yuv;
        return yuv;
    }

    public static int getPreviewImageSize() {
        return previewImageSize;
    }

    public static int getPreviewImageQuality() {
        return previewImageQuality;
    }

    /**
     * distantBuffer goes into the payload as "distant" and, together with nearBuffer, decides
     * hasNoFace.
     */
    public static synchronized void updateDistantBuffer(byte[] data) {
        distantBuffer = data;
        log("distant_buffer");
    }

    /**
     * nearBuffer is read only by hasNoFace; the payload's "near" image comes from saveNearImage.
     */
    public static synchronized void updateNearBuffer(byte[] data) {
        nearBuffer = data;
        log("near_buffer");
    }

    public static synchronized void markDistantPreview(byte[] jpeg) {
        distantPreview = jpeg;
        log("distant_preview");
    }

    public static synchronized void markNearPreview(byte[] jpeg) {
        nearPreview = jpeg;
        log("near_preview");
    }

    /**
     * The three arrays are replaced together. hasNoImage looks only at finalImage.
     */
    public static synchronized void saveFinalImages(byte[] image, byte[] original, byte[] preview) {
        finalImage = image;
        finalOriginal = original;
        finalPreview = preview;
        log("final_images");
    }

    /**
     * Unlike the buffer and preview setters, this one and the next two add no log entry.
     */
    public static synchronized void saveDistantOriginal(byte[] jpeg) {
        distantOriginal = jpeg;
    }

    public static synchronized void saveNearImage(byte[] jpeg) {
        nearImage = jpeg;
    }

    public static synchronized void saveBlinkImage(byte[] jpeg) {
        blinkImage = jpeg;
    }

    /** The log as text, so that it can be read while the session goes on. */
    public static synchronized String getSessionLogs() {
        // Returns a snapshot; entries logged later do not change the returned text.
        return logs.toString();
    }

    /** No distant or near face was chosen. */
    public static synchronized boolean hasNoFace() {
        // True when either buffer is missing, so only a session that chose both a distant and a
        // near face returns false.
        return distantBuffer == null || nearBuffer == null;
    }

    public static synchronized boolean hasNoImage() {
        return finalImage == null;
    }

    /**
     * Only the JPEG goes into the payload, as "audit"; the quality and the delay stay here.
     */
    public static synchronized void uploadFrame(byte[] jpeg, float quality, int delayMillis) {
        auditFrame = jpeg;
        auditQuality = quality;
        auditDelayMillis = delayMillis;
        log("audit_frame");
    }

    /** The report with the chosen images and the DV token, AES-encrypted under both keys. */
    public static synchronized byte[] encryptPayload(String deviceId, String payload, String appKey, String sessionKey) {
        // The JSON has device_id, the report text, dv_token and an images object, and its UTF-8
        // bytes are encrypted under the two keys joined as one string, appKey first.
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "device_id", deviceId);
        JsonUtil.put(data, "report", payload);
        JsonUtil.put(data, "dv_token", dvToken);
        JSONObject images = new JSONObject();
        putImage(images, "final", finalImage);
        putImage(images, "final_original", finalOriginal);
        putImage(images, "final_preview", finalPreview);
        putImage(images, "distant", distantBuffer);
        putImage(images, "distant_original", distantOriginal);
        putImage(images, "distant_preview", distantPreview);
        putImage(images, "near", nearImage);
        putImage(images, "near_preview", nearPreview);
        putImage(images, "blink", blinkImage);
        putImage(images, "audit", auditFrame);
        JsonUtil.put(data, "images", images);
        return Keys.encrypt(appKey + sessionKey, data.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void putImage(JSONObject images, String name, byte[] jpeg) {
        // A null image gets no key, so the server sees it as absent; NO_WRAP keeps the Base64 text
        // on one line.
        if (jpeg != null) JsonUtil.put(images, name, Base64.encodeToString(jpeg, Base64.NO_WRAP));
    }

    /** Takes in the server's verdict for FailureState. */
    public static synchronized void saveUploadResult(String result, long time) {
        uploadResult = result;
        uploadTime = time;
        // Only a success changes FailureState; a failed verdict leaves the reason that was already
        // set.
        if (JsonUtil.parse(result, AuthResult.class).success) {
            FailureState.setErrorCodeName(FailureState.SUCCESS);
        }
        log("upload_result");
    }

    public static synchronized void onFaceMetaSuccess() {
        // Only clear sets this flag back to false.
        faceMetaSuccess = true;
        log("face_meta_success");
    }

    public static int getCameraWaitMillis() {
        return cameraWaitMillis;
    }

    public static synchronized void saveDvResult(String token, int code, long time) {
        // dvToken is what encryptPayload sends as "dv_token".
        dvToken = token;
        dvCode = code;
        dvTime = time;
        log("dv_result");
    }

    public static String getCrashEventId() {
        // Each call makes a new random UUID, so two calls give different ids.
        return UUID.randomUUID().toString();
    }

    /** Saves a report into the files dir; its file name, or null when it could not be saved. */
    public static String saveReport(String json, Context context) {
        try {
            // createTempFile puts a unique part between the prefix and the suffix, so one report
            // never overwrites another. Only the bare name is returned, and it is relative to the
            // files dir.
            File file = File.createTempFile("liveness_report_", ".json", context.getFilesDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(json.getBytes(Charset.forName("UTF-8")));
            out.close();
            return file.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /** An empty report, or one too large to send, is not kept. */
    public static boolean shouldDeleteFile(File file) {
        // File.length() is 0 for a missing file too. For example, a file of 0 bytes or 1,048,577
        // bytes is deleted, while one of exactly 1,048,576 bytes is kept.
        return file.length() == 0 || file.length() > maxReportBytes;
    }

    /** Forgets the session: frames, images, results and log. */
    public static synchronized void clear() {
        // Each chained assignment sets every field in its line to null.
        previewFrame = distantBuffer = nearBuffer = distantPreview = nearPreview = null;
        finalImage = finalOriginal = finalPreview = distantOriginal = nearImage = blinkImage = auditFrame = null;
        uploadResult = dvToken = null;
        faceMetaSuccess = false;
        logs = new JSONArray();
    }
}
