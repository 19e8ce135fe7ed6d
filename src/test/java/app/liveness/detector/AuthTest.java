/*
 * Checks what the app's listener hears from the licence check: the server's refusal, an
 * unreachable server, and a second init while detection runs.
 */
package app.liveness.detector;

import org.junit.Test;

import static org.junit.Assert.*;

public class AuthTest extends SessionTest {

    @Test
    public void theServersRefusalReachesTheListener() throws Exception {
        init();
        assertEquals("authStart", calls.get(0));
        assertEquals("authResult:false:LICENSE_REFUSED:licence refused-no licence for this app", calls.get(1));
        assertEquals("AUTH_LICENSE_REFUSED", FailureState.getReason());
        // A refused licence never starts the detection worker.
        assertNull(detector.detectionWorker);
    }

    @Test
    public void noServerIsABadNetwork() throws Exception {
        // Stopping the server before init leaves the check with no response.
        server.stop();
        init();
        assertTrue(calls.toString(), called("authResult:false:NO_RESPONSE"));
        assertEquals("AUTH_BAD_NETWORK", FailureState.getReason());
    }

    @Test
    public void aSecondInitWhileDetectingIsRefused() throws Exception {
        startDetection();
        calls.clear();
        init();
        assertEquals("authResult:false:ALREADY_INIT:already init", calls.get(0));
    }
}
