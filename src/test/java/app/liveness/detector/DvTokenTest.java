/*
 * Checks device-token setup from the dvConfig JSON: a configured client gets a token and reports
 * code 0, while a missing client and an unparsable config are each reported in an init-finish
 * event.
 */
package app.liveness.detector;

import com.datavisor.vangogh.face.DVTokenClient;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class DvTokenTest extends SessionTest {

    @After
    public void clearDvSettings() {
        // Both are static, so they are reset after each test to keep them from reaching the next.
        Settings.dvConfig = "";
        Config.dvClient = null;
    }

    @Test
    public void aConfiguredClientGetsItsToken() throws Exception {
        // The value under d ends up as the client's custom domain, as the next assertion shows.
        Settings.dvConfig = "{\"a\":true,\"b\":\"key\",\"c\":\"partner\",\"d\":\"dv.example\"}";
        Config.dvClient = new DVTokenClient();
        detector.initDvToken();
        assertEquals("dv.example", Config.dvClient.customDomain);
        assertTrue(NativeBridge.dvToken.startsWith("dv_"));
        assertEquals(0, awaitEvent("get_dv_token_result").getJSONObject("values").getInt("dv_code"));
    }

    @Test
    public void noClientIsReported() throws Exception {
        Settings.dvConfig = "{\"a\":true}";
        detector.initDvToken();
        assertEquals("no_client", awaitEvent("dv_init_finish").getJSONObject("values").getString("message"));
        assertNull(NativeBridge.dvToken);
    }

    @Test
    public void aBrokenConfigIsAFailedInit() throws Exception {
        Settings.dvConfig = "{a";
        detector.initDvToken();
        assertTrue(awaitEvent("dv_init_finish").getJSONObject("values").has("error"));
    }
}
