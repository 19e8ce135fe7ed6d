package app.liveness.detector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import detection.AbortReason;
import detection.DetectionCallback;
import detection.DetectionListener;
import detection.DetectionState;
import server.LivenessServer;
import tracking.ErrorCode;
import tracking.FaceStage;
import util.RunningAverage;

import static org.junit.Assert.assertTrue;

/**
 * A detector made as an app makes it, against the server stand-in, with the app's callbacks
 * written down in calls. Frames are square, SIZE pixels a side, with a bright face in the middle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTest {
    public static final int SIZE = 40;
    /**
     * Face sides in pixels of the 40-pixel frame, one for each stage, in stage order. The tests
     * rely on the detector reading these sizes so.
     */
    public static final int DISTANT_CALIBRATE = 6;
    public static final int DISTANT_CAPTURE = 14;
    public static final int NEAR_CALIBRATE = 20;
    public static final int NEAR_CAPTURE = 28;
    public static final int BLINK = 36;

    public LivenessServer server;
    public Activity activity;
    public LivenessDetector detector;
    public Camera camera;
    public Camera.Size size;
    /**
     * Callbacks arrive on detector threads, so the list must allow concurrent adds and reads.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** What the app answers to an OK_ACTIONDONE. */
    public volatile DetectionState nextState = DetectionState.BLINK;

    @Before
    public void makeDetector() throws Exception {
        // A fresh server for each test. Its URL is static in Config, so it is set here and cleared
        // after the test.
        server = new LivenessServer();
        Config.serverUrl = server.start();
        // Long enough that no test times out unless it lowers the limit itself.
        Config.timeoutLimit = 10000;
        // Static state from an earlier test is reset before the detector is made.
        FailureState.setErrorCode(ErrorCode.UNDEFINED);
        Settings.features.clear();
        NativeBridge.clear();
        LivenessDetector.runningCrashHandling = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        camera = Camera.open();
        // Size is an inner class, so it needs a Camera instance to be made.
        size = camera.new Size(SIZE, SIZE);
        detector = new LivenessDetector(activity, new SessionToken("test-session"));
        detector.setCallbackListener(new DetectionCallback() {
            @Override
            public void onFeedback(FaceFeedback feedback) {
                calls.add("feedback:" + feedback.code);
            }

            @Override
            public DetectionState onActionDone(FaceFeedback feedback) {
                calls.add("actionDone:" + feedback.code);
                return nextState;
            }

            @Override
            public void onAbort(AbortReason reason) {
                calls.add("abort:" + reason);
            }

            @Override
            public void onFinalImagesReady() {
                calls.add("finalImages");
            }

            @Override
            public void onRemainingTime(long millis) {
            }
        });
    }

    @After
    public void releaseDetector() throws Exception {
        detector.release();
        // What release flushed reaches this test's server, not the next one's.
        Tracker.getInstance().executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        server.stop();
        Config.serverUrl = null;
    }

    /** The app's camera: the preview size and, front-facing, the camera; frames go back to it. */
    public static class AppCamera implements CameraSession {
        public final Camera camera;
        public final Camera.Size size;

        public AppCamera(Camera camera, Camera.Size size) {
            this.camera = camera;
            this.size = size;
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }

        @Override
        public Camera getCamera() {
            return camera;
        }

        @Override
        public Camera.Size getPreviewSize() {
            return size;
        }

        @Override
        public boolean isFront() {
            return true;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Hands the buffer back to the camera so it can be filled again.
            camera.addCallbackBuffer(data);
        }

        @Override
        public void onStageChanged(FaceStage stage) {
        }

        @Override
        public void showDebugInfo(String info) {
        }
    }

    /** Runs the licence check and waits for its answer. */
    public void init() throws Exception {
        detector.init(DetectionState.BLINK, new DetectionListener() {
            @Override
            public void onAuthStart() {
                calls.add("authStart");
            }

            @Override
            public void onAuthResult(boolean success, String code, String message) {
                calls.add("authResult:" + success + ":" + code + ":" + message);
            }
        });
        // Only the prefix matters, so any outcome ends the wait.
        await("authResult:");
    }

    /** Runs the licence check, which the stand-in refuses, and then starts detection behind it. */
    public void startDetection() throws Exception {
        init();
        detector.initNativeModel();
    }

    /** Waits until a call starting with the text has come. */
    public void await(String call) throws Exception {
        // Ten-second ceiling, polled every 10 ms. A failure lists the calls that did come.
        long end = System.currentTimeMillis() + 10000;
        while (!called(call)) {
            assertTrue("no " + call + " in " + calls, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public boolean called(String call) {
        for (String c : calls) {
            // Prefix match, so "authResult:" matches any outcome.
            if (c.startsWith(call)) return true;
        }
        return false;
    }

    /** Waits for the server stand-in to get an event of that name. */
    public JSONObject awaitEvent(String name) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (server.events(name).isEmpty()) {
            assertTrue("no event " + name, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // The first event of that name, even if more came later.
        return server.events(name).get(0);
    }

    /** Feeds one frame and waits until the detection worker is through with it. */
    public void feed(byte[] frame) throws Exception {
        // Counted before the frame goes in, so a fast worker cannot be missed.
        long before = processed();
        assertTrue(detector.onPreviewFrame2(frame, size));
        long end = System.currentTimeMillis() + 10000;
        // Stops waiting once detection ends, for example after an abort, instead of timing out.
        while (processed() == before && detector.running) {
            assertTrue("frame not detected", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Frames whose stage cost is counted, the worker's last step on a frame but the final images. */
    public long processed() {
        long count = 0;
        for (RunningAverage average : detector.costMonitor.getStageCosts().values()) count += average.count;
        return count;
    }

    /** Distant, near and blink frames up to the final images. */
    public void detectToFinal() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        feed(face(NEAR_CALIBRATE, false));
        feed(face(NEAR_CAPTURE, false));
        // Eyes open, closed, open: one full blink.
        feed(face(BLINK, false));
        feed(face(BLINK, true));
        feed(face(BLINK, false));
        // The final images come asynchronously after the last frame.
        await("finalImages");
    }

    /**
     * An NV21 frame with a bright square face of the given side. Frames are turned by 90 degrees
     * to stand upright, so the eye band across the face's upper part is a band of columns here.
     */
    public static byte[] face(int side, boolean eyesClosed) {
        // NV21 is SIZE*SIZE luma bytes, then half as many chroma bytes: 40x40 gives 2400.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        // 128 is neutral chroma, so the frame is grey. The luma is overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        // Centred: a side of 14 starts at (40-14)/2 = 13.
        int start = (SIZE - side) / 2;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                boolean inFace = x >= start && x < start + side && y >= start && y < start + side;
                // Closed eyes darken the columns from a quarter to a half of the side, down the
                // whole face. For a side of 36 those are columns 11 to 19.
                boolean eye = eyesClosed && x >= start + side / 4 && x < start + side / 2;
                // Only the luma plane is written: 30 outside the face, 230 inside, 10 for closed
                // eyes.
                frame[y * SIZE + x] = (byte) (!inFace ? 30 : eye ? 10 : 230);
            }
        }
        return frame;
    }
}
