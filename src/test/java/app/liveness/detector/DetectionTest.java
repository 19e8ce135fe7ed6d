package app.liveness.detector;

import org.junit.Test;

import detection.DetectionState;

import static org.junit.Assert.*;

public class DetectionTest extends SessionTest {

    @Test
    public void framesReachTheFinalImages() throws Exception {
        detectToFinal();
        await("actionDone:OK");
        assertTrue(calls.indexOf("finalImages") < calls.lastIndexOf("actionDone:OK"));
        assertTrue(calls.contains("feedback:PLEASE_BLINK"));
        assertTrue(calls.contains("actionDone:OK_ACTIONDONE"));
        assertFalse(NativeBridge.hasNoFace() || NativeBridge.hasNoImage());
        assertEquals(0xff, NativeBridge.finalImage[0] & 0xff);
        assertNotNull(NativeBridge.blinkImage);
    }
}
