/*
 * Holds one frame's answer from the model; parse fills stage, code, score, distance, rect, blink
 * and trackable from the model's JSON text, and never touches costMs or frameId.
 */
package app.liveness.detector;

import org.json.JSONArray;
import org.json.JSONObject;

import detection.DetectionResultCode;
import tracking.FaceStage;
import util.LogUtil;

/** The model's answer for one frame. */
public class FrameResult {
    public int costMs;
    public int frameId;
    public FaceStage stage;
    public DetectionResultCode resultCode;
    public FaceQuality quality;
    /** -1 no face, 0 distant, 1 near. */
    public int distance;
    /** left, top, right, bottom of the face. */
    public JSONArray rect;
    public double blinkValue;
    public boolean trackable;

    /**
     * "stage" and "code" must be present and must name enum constants, or getString or valueOf
     * throws; the error is only logged, and every field after the failing one keeps its earlier
     * value, so a fresh object keeps a null quality. The other keys fall back when absent: score
     * 0, distance -1, blink 0, trackable false.
     */
    public void parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            stage = FaceStage.valueOf(json.getString("stage"));
            resultCode = DetectionResultCode.valueOf(json.getString("code"));
            quality = new FaceQuality();
            quality.score = (float) json.optDouble("score", 0);
            distance = json.optInt("distance", -1);
            rect = json.optJSONArray("rect");
            blinkValue = json.optDouble("blink", 0);
            trackable = json.optBoolean("trackable");
        } catch (Exception e) {
            LogUtil.log("bad model answer: " + response);
        }
    }
}
