/*
 * Checks the session video: with an AVC encoder registered in Robolectric, frames fed during
 * detection end up in one mp4 whose size and report entry match them; with no encoder, detection
 * still runs and nothing is recorded or reported.
 */
package app.liveness.detector;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;

import static org.junit.Assert.*;

/**
 * The session video. Robolectric's codec copies each frame through as its "encoded" sample and
 * its muxer writes the samples to the file; both shadows reset after each test.
 */
public class VideoTest extends SessionTest {

    @Before
    public void setCamera() {
        // Installed before any test body, so detection starts with a camera session in both tests.
        detector.setCameraSession(new AppCamera(camera, size));
    }

    @Test
    public void framesAreRecordedToAnMp4() throws Exception {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Registers an AVC encoder that takes YUV420 semi-planar input, the layout NV21 frames
        // share.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // A full Y plane plus a half-size interleaved chroma plane: 40*40*3/2 = 2400 bytes.
        int frameSize = SIZE * SIZE * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        }));

        startDetection();
        // Recording starts along with detection once an encoder exists.
        assertTrue(detector.videoRecorder.isRecording());
        for (int i = 0; i < 3; i++) {
            feed(face(DISTANT_CALIBRATE, false));
        }
        detector.stopVideoRecording();

        assertFalse(detector.videoRecorder.isRecording());
        File[] videos = videos();
        assertEquals(1, videos.length);
        // Three frames of 2400 bytes pass through unchanged, so the file is 7200 bytes.
        assertEquals(3 * frameSize, videos[0].length());
        // The report's video info must point at the same file and agree with it on frame count,
        // width and size.
        JSONObject info = detector.buildReport(false).getJSONObject("info").getJSONObject("video_info");
        assertEquals(videos[0].getAbsolutePath(), new File(info.getString("path")).getAbsolutePath());
        assertEquals(3, info.getInt("frame_count"));
        assertEquals(SIZE, info.getInt("width"));
        assertEquals(videos[0].length(), info.getLong("file_size"));
    }

    @Test
    public void withoutAnEncoderDetectionGoesOnUnrecorded() throws Exception {
        startDetection();
        // No codec is registered in this test and the shadows reset after the other one, so the
        // recorder reports itself unavailable.
        assertFalse(detector.videoRecorder.isAvailable());
        assertFalse(detector.videoRecorder.isRecording());
        feed(face(DISTANT_CALIBRATE, false));
        assertEquals(0, videos().length);
        assertFalse(detector.buildReport(false).getJSONObject("info").has("video_info"));
    }

    public File[] videos() {
        return activity.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only mp4 files count, so reports saved in the same directory are ignored.
                return name.endsWith(".mp4");
            }
        });
    }
}
