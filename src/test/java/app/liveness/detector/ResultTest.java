/*
 * Checks the end of a session: the upload and its verdict, the saved report, the images inside the
 * encrypted payload, failures with no image or no server answer, release in the middle of
 * detection, and the session carried on events.
 */
package app.liveness.detector;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;

public class ResultTest extends SessionTest {

    @Test
    public void aDetectedSessionGetsTheLiveVerdictAndLeavesItsReport() throws Exception {
        detectToFinal();
        detector.fetchFaceMetaData();
        assertTrue(FailureState.isSuccess());
        assertTrue(NativeBridge.uploadResult.contains("\"code\":\"LIVE\""));
        // Release after a successful verdict keeps the success and writes a single report file
        // into the app's files directory.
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
    public void thePayloadCarriesTheChosenImagesUnderBothKeys() throws Exception {
        detectToFinal();
        // The test opens the payload itself: AES-CBC keyed with the SHA-256 of the app key
        // followed by the session key, with the first 16 bytes of the result as the IV.
        byte[] sealed = NativeBridge.encryptPayload("device", "{}", "app-key", "session-key");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("app-keysession-key".getBytes("UTF-8")), "AES"),
                new IvParameterSpec(Arrays.copyOf(sealed, 16)));
        // The ciphertext is everything after the 16-byte IV.
        JSONObject images = new JSONObject(new String(cipher.doFinal(sealed, 16, sealed.length - 16), "UTF-8"))
                .getJSONObject("images");
        for (String name : new String[]{"final", "distant", "near", "blink"}) {
            // Each of the four named images decodes from Base64 to bytes starting with 0xff.
            assertEquals(0xff, Base64.decode(images.getString(name), Base64.DEFAULT)[0] & 0xff);
        }
    }

    @Test
    public void noBestImageIsNotUploaded() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        // Only a distant capture was fed, so there is no best image to upload.
        detector.fetchFaceMetaData();
        assertEquals("NO_UPLOAD_IMAGE", FailureState.getReason());
        assertNull(NativeBridge.uploadResult);
    }

    @Test
    public void noAnswerToTheUploadIsABadNetwork() throws Exception {
        detectToFinal();
        // With the server gone before the upload, the check fails as a bad network.
        server.stop();
        detector.fetchFaceMetaData();
        assertEquals("CHECKING_BAD_NETWORK", FailureState.getReason());
        assertFalse(FailureState.isSuccess());
    }

    @Test
    public void releaseDuringDetectionIsGivingUp() throws Exception {
        startDetection();
        feed(face(DISTANT_CAPTURE, false));
        // The tracker waits until release is over, so the providers run after it.
        final CountDownLatch released = new CountDownLatch(1);
        Tracker.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    released.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        detector.release();
        released.countDown();
        assertEquals("USER_GIVE_UP", FailureState.getReason());
        // Giving up also tears down the detection worker.
        assertNull(detector.detectionWorker);
        assertEquals("USER_GIVE_UP", awaitEvent("detector_release").getJSONObject("values").getString("final_reason"));
        // Release also sends a runtime metrics event.
        awaitEvent("runtime_metrics");
    }

    @Test
    public void eventsReachTheServerWithTheSession() throws Exception {
        init();
        JSONObject event = awaitEvent("auth_finish");
        assertEquals("test-session", event.getString("session"));
        // The refused licence check arrives as auth_finish with success false, tagged with the
        // session token's text.
        assertFalse(event.getJSONObject("values").getBoolean("success"));
    }
}
