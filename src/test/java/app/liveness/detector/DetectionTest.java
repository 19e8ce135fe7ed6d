/*
 * Drives the detector with synthetic face frames through its distant, near and blink stages and
 * checks the callbacks, the chosen frames, the timeout, the frame queue and the logged events.
 * Each feed waits until the worker is through with its frame, so assertions after it see that
 * frame's effects.
 */
package app.liveness.detector;

import org.junit.Test;

import detection.DetectionState;

import static org.junit.Assert.*;

public class DetectionTest extends SessionTest {

    @Test
    public void framesReachTheFinalImages() throws Exception {
        detectToFinal();
        // Joining the detector thread lets the callbacks that follow the final images arrive
        // before the last two calls are read.
        detector.joinDetectorThread();
        assertEquals("finalImages", calls.get(calls.size() - 2));
        assertEquals("actionDone:OK", calls.get(calls.size() - 1));
        assertTrue(calls.contains("feedback:PLEASE_BLINK"));
        assertTrue(calls.contains("actionDone:OK_ACTIONDONE"));
        assertFalse(NativeBridge.hasNoFace() || NativeBridge.hasNoImage());
        assertEquals(0xff, NativeBridge.finalImage[0] & 0xff);
        assertNotNull(NativeBridge.blinkImage);
    }

    @Test
    public void anActionDoneGoesToTheAppsNextState() throws Exception {
        // Answering DONE to the action-done callback ends the run there, so no final images are
        // made.
        nextState = DetectionState.DONE;
        startDetection();
        feed(face(BLINK, false));
        feed(face(BLINK, true));
        detector.joinDetectorThread();
        assertEquals("actionDone:OK_ACTIONDONE", calls.get(calls.size() - 1));
        assertFalse(called("finalImages"));
    }

    @Test
    public void aRollbackFromNearToDistantClearsTheChosenFrames() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        feed(face(NEAR_CALIBRATE, false));
        feed(face(NEAR_CAPTURE, false));
        assertNotNull(detector.distantFrame);
        assertNotNull(detector.nearFrame);
        // A distant-calibrate face after a near capture is a rollback: both chosen frames are
        // dropped and one rollback is counted in the log.
        feed(face(DISTANT_CALIBRATE, false));
        assertNull(detector.distantFrame);
        assertNull(detector.nearFrame);
        assertEquals(1, detector.logger.build().getJSONObject("info").getInt("rollback_count"));
    }

    @Test
    public void framesThatDontReachFinalInTimeAbort() throws Exception {
        // A 100 ms limit with a 150 ms sleep between frames puts the second frame past the limit.
        Config.timeoutLimit = 100;
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        Thread.sleep(150);
        feed(face(DISTANT_CAPTURE, false));
        await("abort:TIMEOUT");
        assertEquals("TIMEOUT", FailureState.getReason());
    }

    @Test
    public void frameIntake() throws Exception {
        // Before the model loads, frames are refused.
        assertFalse(detector.onPreviewFrame2(face(DISTANT_CAPTURE, false), size));
        // With no preprocess worker, the queue fills and drops its oldest frame.
        Settings.preprocessThreads = 0;
        try {
            startDetection();
            // An empty frame is refused even once detection has started.
            assertFalse(detector.onPreviewFrame2(new byte[0], size));
            for (int i = 0; i < 4; i++) {
                assertTrue(detector.onPreviewFrame2(face(DISTANT_CAPTURE, false), size));
            }
            // Four frames accepted with one dropped leaves 3 queued.
            assertEquals(3, detector.frameQueue.size());
            assertEquals(1, detector.logger.getDiscardFrameCount());
        } finally {
            // Restored in finally because Settings is static and shared with later tests.
            Settings.preprocessThreads = 2;
        }
    }

    @Test
    public void holdStillAndConfigChangesAreCounted() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        detector.stopDetection();
        feed(face(NEAR_CALIBRATE, false));
        detector.onConfigChanged();
        detector.release();
        // Logged events reach the server once release has run, so both are awaited after it.
        awaitEvent("near_ellipse_config_changed");
        assertEquals(1, awaitEvent("distant_face_capture_success").getJSONObject("values")
                .getInt("hold_still_show_times"));
    }
}
