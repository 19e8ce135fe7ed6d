package app.liveness.detector;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Scanner;

import static org.junit.Assert.*;

public class ResultTest extends SessionTest {

    @Test
    public void aDetectedSessionGetsTheLiveVerdictAndLeavesItsReport() throws Exception {
        detectToFinal();
        detector.fetchFaceMetaData();
        assertTrue(FailureState.isSuccess());
        assertTrue(NativeBridge.uploadResult.contains("\"code\":\"LIVE\""));
        detector.release();
        assertTrue(FailureState.isSuccess());
        File[] reports = activity.getFilesDir().listFiles();
        assertEquals(1, reports.length);
        JSONObject info = new JSONObject(new Scanner(reports[0]).useDelimiter("\\A").next()).getJSONObject("info");
        assertTrue(info.getBoolean("final_success"));
        assertEquals("test-session", info.getString("session"));
        assertTrue(info.has("risk"));
    }

    @Test
    public void noBestImageIsNotUploaded() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        detector.fetchFaceMetaData();
        assertEquals("NO_UPLOAD_IMAGE", FailureState.getReason());
        assertTrue(server.events("upload_face_data_start").isEmpty());
    }

    @Test
    public void noAnswerToTheUploadIsABadNetwork() throws Exception {
        detectToFinal();
        server.stop();
        detector.fetchFaceMetaData();
        assertEquals("CHECKING_BAD_NETWORK", FailureState.getReason());
        assertFalse(FailureState.isSuccess());
    }

    @Test
    public void releaseDuringDetectionIsGivingUp() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        detector.release();
        assertEquals("USER_GIVE_UP", FailureState.getReason());
        assertNull(detector.detectionWorker);
        assertEquals("USER_GIVE_UP", awaitEvent("detector_release").getJSONObject("values").getString("final_reason"));
    }

    @Test
    public void eventsReachTheServerWithTheSession() throws Exception {
        init();
        JSONObject event = awaitEvent("auth_finish");
        assertEquals("test-session", event.getString("session"));
        assertFalse(event.getJSONObject("values").getBoolean("success"));
    }
}
