/*
 * Runs one whole session the way an app would: it starts a local server, builds a detector with a
 * camera session and callbacks, waits for the licence answer, loads the model, feeds seven
 * synthetic face frames, waits for the final OK or an abort, then fetches the verdict and lists
 * the saved reports. Two latches carry answers from the callbacks back to the test thread.
 */
package app.liveness.example;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import app.liveness.detector.Config;
import app.liveness.detector.FaceFeedback;
import app.liveness.detector.FailureState;
import app.liveness.detector.LivenessDetector;
import app.liveness.detector.NativeBridge;
import app.liveness.detector.SessionTest;
import app.liveness.detector.SessionToken;
import detection.AbortReason;
import detection.DetectionCallback;
import detection.DetectionListener;
import detection.DetectionResultCode;
import detection.DetectionState;
import server.LivenessServer;
import tracking.FaceStage;

/**
 * One short run of the library as an app uses it, with Robolectric as the host and the server
 * stand-in on loopback: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        LivenessServer server = new LivenessServer();
        // The server's address goes into static Config before any detector work.
        Config.serverUrl = server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Camera camera = Camera.open();
        final Camera.Size size = camera.new Size(SessionTest.SIZE, SessionTest.SIZE);
        final CountDownLatch authAnswered = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);

        LivenessDetector detector = new LivenessDetector(activity, new SessionToken("example-session"));
        detector.setCameraSession(new SessionTest.AppCamera(camera, size) {
            // Remembers the last stage shown, so a stage is printed when it changes and not again
            // for each frame that repeats it.
            public FaceStage shown;

            @Override
            public void onStageChanged(FaceStage stage) {
                if (stage != shown) System.out.println("stage: " + stage);
                shown = stage;
            }
        });
        detector.setCallbackListener(new DetectionCallback() {
            @Override
            public void onFeedback(FaceFeedback feedback) {
                System.out.println("  feedback: " + feedback.code);
            }

            @Override
            public DetectionState onActionDone(FaceFeedback feedback) {
                System.out.println("action done: " + feedback.code);
                // Only the final OK releases the wait; the earlier OK_ACTIONDONE only prints, and
                // BLINK is always the answer.
                if (feedback.code == DetectionResultCode.OK) finished.countDown();
                return DetectionState.BLINK;
            }

            @Override
            public void onAbort(AbortReason reason) {
                System.out.println("abort: " + reason);
                // An abort also releases the wait, so the run ends either way.
                finished.countDown();
            }

            @Override
            public void onFinalImagesReady() {
                System.out.println("final images ready");
            }

            @Override
            public void onRemainingTime(long millis) {
            }
        });
        detector.init(DetectionState.BLINK, new DetectionListener() {
            @Override
            public void onAuthStart() {
                System.out.println("licence check");
            }

            @Override
            public void onAuthResult(boolean success, String code, String message) {
                System.out.println("licence: " + success + " " + code + " " + message);
                authAnswered.countDown();
            }
        });
        // Nothing below runs until the licence answer arrives.
        authAnswered.await();

        // Behind the licence check: what an admitted session does next. The model being ready is
        // told to the listener as a success.
        System.out.println("-- behind the licence check --");
        detector.initNativeModel();
        // Face sides grow from distant calibrate through near capture to blink; the frame at index
        // 5 has its eyes closed, making the blink open, closed, open.
        int[] sides = {SessionTest.DISTANT_CALIBRATE, SessionTest.DISTANT_CAPTURE, SessionTest.NEAR_CALIBRATE,
                SessionTest.NEAR_CAPTURE, SessionTest.BLINK, SessionTest.BLINK, SessionTest.BLINK};
        for (int i = 0; i < sides.length; i++) {
            detector.onPreviewFrame2(SessionTest.face(sides[i], i == 5), size);
            // The pause gives the worker time for each frame, since onPreviewFrame2 hands the
            // frame over without waiting for it, unlike the tests' feed.
            Thread.sleep(200);
        }
        // Waits with no timeout, so a run that neither finishes nor aborts stops here.
        finished.await();

        detector.fetchFaceMetaData();
        // The verdict is read from FailureState after fetchFaceMetaData, and the raw upload answer
        // is printed after it.
        System.out.println("verdict: " + (FailureState.isSuccess() ? "live " : "not live ") + NativeBridge.uploadResult);
        detector.release();
        // Release writes the session report into the files directory, so the listing comes after
        // it.
        for (String name : activity.getFilesDir().list()) {
            System.out.println("saved report: " + name);
        }
        server.stop();
    }
}
