package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native face model, which can't be had here. It reads the upright brightness
 * frame: the bright region (values of BRIGHT and up) is the face; its width against the frame's
 * picks the stage, its mean brightness is the quality score, and a dark band across its upper part
 * is a closed eye. Each handle keeps whether it has seen a blink, so that the next open eyes end
 * in FINAL. Action 1 is a blink: seeing it while asked for it answers OK_ACTIONDONE.
 */
public class FaceModel {
    public static final int BRIGHT = 200;
    public static final int DARK = 60;
    public static final int ACTION_BLINK = 1;
    public static final ConcurrentHashMap<Long, FaceModel> models = new ConcurrentHashMap<>();
    public static long nextHandle = 1;

    public boolean blinked;
    public String lastAnswer = "";

    public static synchronized long load() {
        long handle = nextHandle++;
        models.put(handle, new FaceModel());
        return handle;
    }

    public static void release(long handle) {
        models.remove(handle);
    }

    public static String debugInfo(long handle) {
        FaceModel model = models.get(handle);
        return model == null ? "" : model.lastAnswer;
    }

    public static String detect(long handle, byte[] luma, int width, int height, int action) {
        FaceModel model = models.get(handle);
        if (model == null) return "";
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        long sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = luma[y * width + x] & 0xff;
                if (v < BRIGHT) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                count++;
                sum += v;
            }
        }
        String stage = "DISTANT_FACE_CALIBRATE";
        String code = "FACENOTCENTER";
        double score = 0;
        double blink = 0;
        int distance = -1;
        JSONArray rect = new JSONArray();
        boolean centred = count > 0
                && Math.abs(left + right - width) <= width / 2 && Math.abs(top + bottom - height) <= height / 2;
        if (centred) {
            rect.put(left).put(top).put(right).put(bottom);
            score = sum / (count * 255.0);
            double ratio = (right - left + 1) / (double) width;
            // The eye band: the second quarter of the face's rows.
            int faceHeight = bottom - top + 1;
            int dark = 0;
            int band = 0;
            for (int y = top + faceHeight / 4; y < top + faceHeight / 2; y++) {
                for (int x = left; x <= right; x++, band++) {
                    if ((luma[y * width + x] & 0xff) < DARK) dark++;
                }
            }
            boolean closed = band > 0 && dark * 2 >= band;
            distance = ratio < 0.45 ? 0 : 1;
            code = "OK";
            if (ratio < 0.25) {
                stage = "DISTANT_FACE_CALIBRATE";
            } else if (ratio < 0.45) {
                stage = "DISTANT_FACE_CAPTURE";
                code = "FACECAPTURE";
            } else if (ratio < 0.6) {
                stage = "NEAR_FACE_CALIBRATE";
            } else if (ratio < 0.8) {
                stage = "NEAR_FACE_CAPTURE";
                code = "FACECAPTURE";
            } else if (closed) {
                stage = "BLINK_DETECTION";
                model.blinked = true;
                if (action == ACTION_BLINK) code = "OK_ACTIONDONE";
            } else {
                stage = model.blinked ? "FINAL" : "BLINK_DETECTION";
            }
            if (closed) blink = dark / (double) band;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("stage", stage).put("code", code).put("score", score).put("distance", distance)
                    .put("rect", rect).put("blink", blink).put("trackable", centred);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        model.lastAnswer = answer.toString();
        return model.lastAnswer;
    }
}
