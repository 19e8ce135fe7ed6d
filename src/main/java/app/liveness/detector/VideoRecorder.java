package app.liveness.detector;

import org.json.JSONObject;

import video.FrameSample;

/** The session's video. */
public class VideoRecorder {

    public boolean isAvailable() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public void prepare(int width, int height, int angle) {
    }

    public boolean start(String path) {
        return false;
    }

    public void addFrame(FrameSample sample) {
    }

    public void stop() {
    }

    public JSONObject getInfo() {
        return null;
    }
}
