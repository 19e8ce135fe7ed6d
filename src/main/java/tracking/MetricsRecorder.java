/*
 * Keeps the id, time and brightness of the last frames up to a window, together with a count of
 * every frame added, and reports them as a JSON result with the frame rate over that window. All
 * methods are synchronized, so frames may be added from the camera thread while another thread
 * reads.
 */
package tracking;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

import app.liveness.detector.CameraFrame;
import util.JsonUtil;

/** Keeps the last frames of a window (Feature.RPT_FRAME): id, time and brightness of each. */
public class MetricsRecorder {
    /**
     * Zero until setWindow is called, in which case each frame added is removed at once and only
     * total grows.
     */
    public int window;
    public int total;
    public final LinkedList<JSONObject> frames = new LinkedList<>();

    public synchronized void setWindow(int window) {
        this.window = window;
    }

    /**
     * Shrinking the window takes effect only here, on the next frame added.
     */
    public synchronized void addFrame(CameraFrame frame) {
        total++;
        JSONObject entry = new JSONObject();
        JsonUtil.put(entry, "id", frame.frameId);
        JsonUtil.put(entry, "t", frame.time);
        JsonUtil.put(entry, "q", frame.getQuality());
        frames.add(entry);
        while (frames.size() > window) frames.removeFirst();
    }

    /** Frames added in all, and frames in the window. */
    public synchronized Pair<Integer, Integer> getFrameCounts() {
        return new Pair<>(total, frames.size());
    }

    public synchronized JSONObject getResult() {
        JSONObject result = new JSONObject();
        JsonUtil.put(result, "rpt_array", new JSONArray(frames));
        JsonUtil.put(result, "rpt_total", total);
        JsonUtil.put(result, "rpt_window", frames.size());
        // With fewer than two frames there is no span, so rpt_fps is left out.
        if (frames.size() > 1) {
            long span = frames.getLast().optLong("t") - frames.getFirst().optLong("t");
            // 31 frames spanning 1000 ms give 30 * 1000.0 / 1000 = 30.0; equal first and last
            // times give 0 instead of dividing by zero.
            JsonUtil.put(result, "rpt_fps", span == 0 ? 0 : (frames.size() - 1) * 1000.0 / span);
        }
        return result;
    }

    /**
     * The window is kept, so recording can resume at the same size.
     */
    public synchronized void clear() {
        total = 0;
        frames.clear();
    }
}
