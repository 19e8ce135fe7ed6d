/*
 * Checks crash handling: an uncaught exception on a thread is reported once, either as a saved
 * file or, with the CRASH feature on, as a tracker event in place of a file.
 */
package app.liveness.detector;

import org.junit.Test;

import java.io.File;
import java.util.Scanner;

import tracking.Feature;

import static org.junit.Assert.*;

public class CrashTest extends SessionTest {

    /**
     * Throws on a new thread and joins it, so the uncaught-exception handling has run on that
     * thread before the test looks.
     */
    public void crash(String message) throws Exception {
        final RuntimeException error = new RuntimeException(message);
        Thread thread = new Thread() {
            @Override
            public void run() {
                throw error;
            }
        };
        thread.start();
        thread.join();
    }

    @Test
    public void aCrashLeavesOneReport() throws Exception {
        crash("first crash");
        crash("second crash");
        File[] reports = activity.getFilesDir().listFiles();
        assertEquals(1, reports.length);
        // The \A delimiter makes next() read the whole file as one token.
        String report = new Scanner(reports[0]).useDelimiter("\\A").next();
        assertTrue(report.contains("first crash"));
        assertTrue(report.contains("LIVENESS_DETECTION_CRASH"));
    }

    @Test
    public void withCrashOnTheTrackerGetsIt() throws Exception {
        Settings.features.add(Feature.CRASH);
        crash("tracked crash");
        assertTrue(awaitEvent("crash").getJSONObject("values").getString("crash_info").contains("tracked crash"));
        // With the tracker taking the crash, no file is written.
        assertEquals(0, activity.getFilesDir().listFiles().length);
    }
}
