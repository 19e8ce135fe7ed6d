package app.liveness.detector;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;

import util.JsonUtil;
import video.FrameSample;

/** Records the session's NV21 preview frames to an H.264 MP4 through MediaCodec and MediaMuxer. */
public class VideoRecorder {
    public static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final int FRAME_RATE = 30;
    /**
     * In microseconds, so 10 ms, as MediaCodec expects.
     */
    public static final long TIMEOUT_US = 10000;

    public int width;
    public int height;
    public int angle;
    public String path;
    public MediaCodec encoder;
    public MediaMuxer muxer;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the encoder reports its output format in drain().
     */
    public int track = -1;
    public boolean recording;
    /** The encoder's input: NV12, that is NV21 with U and V swapped. */
    public byte[] nv12;
    public int frameCount;
    public long firstTime;
    public long lastTime;
    /** Set by stop(). */
    public long fileSize;

    /** True when the device has an H.264 encoder. */
    public boolean isAvailable() {
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME)) return true;
            }
        }
        return false;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized void prepare(int width, int height, int angle) {
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    /** False when the encoder or the muxer can't be set up. */
    public synchronized boolean start(String path) {
        if (recording) return false;
        this.path = path;
        track = -1;
        frameCount = 0;
        firstTime = 0;
        lastTime = 0;
        fileSize = 0;
        // NV12 takes a full luma plane plus half as much chroma. For example, 640x480 needs 460800
        // bytes.
        nv12 = new byte[width * height * 3 / 2];
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel per second. For example, 640x480 gives 1228800 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only a hint stored in the file; the frames themselves aren't rotated.
            muxer.setOrientationHint(angle);
        } catch (Exception e) {
            // Frees whatever was made before the failure; recording stays false.
            release();
            return false;
        }
        recording = true;
        return true;
    }

    /** Called on the camera thread. The frame is dropped when the encoder has no free input. */
    public synchronized void addFrame(FrameSample sample) {
        if (!recording) return;
        // Waits at most TIMEOUT_US, and holds this object's lock while it waits.
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) return;
        // The first queued frame sets the time base, so presentation times start at 0.
        // Milliseconds are multiplied by 1000 to give microseconds.
        if (frameCount == 0) firstTime = sample.timeMillis;
        toNv12(sample.frame, nv12, width * height);
        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        input.put(nv12);
        encoder.queueInputBuffer(index, 0, nv12.length, (sample.timeMillis - firstTime) * 1000, 0);
        frameCount++;
        lastTime = sample.timeMillis;
        // Takes only output that is ready, so the camera thread isn't held waiting for the
        // encoder.
        drain(false);
    }

    /** Ends the stream, finishes the file and frees the encoder and the muxer. */
    public synchronized void stop() {
        if (!recording) return;
        // Cleared first, so addFrame returns at once even if the rest of stop throws.
        recording = false;
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // End of stream carries the last frame's time.
                encoder.queueInputBuffer(index, 0, 0, (lastTime - firstTime) * 1000,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            } else {
                // With no input buffer free, no end of stream can be sent, so only output already
                // ready is taken.
                drain(false);
            }
            // A muxer that never got the track can't be stopped.
            if (track >= 0) muxer.stop();
        } finally {
            release();
            // Read after release, so the muxer has finished writing the file.
            fileSize = new File(path).length();
        }
    }

    /** Null before the first recording. */
    public synchronized JSONObject getInfo() {
        if (path == null) return null;
        JSONObject info = new JSONObject();
        JsonUtil.put(info, "path", path);
        JsonUtil.put(info, "width", width);
        JsonUtil.put(info, "height", height);
        JsonUtil.put(info, "angle", angle);
        JsonUtil.put(info, "frame_count", frameCount);
        // In milliseconds, from the first frame to the last; a single frame gives 0.
        JsonUtil.put(info, "duration", lastTime - firstTime);
        JsonUtil.put(info, "file_size", fileSize);
        return info;
    }

    /**
     * Moves the encoder's output into the muxer. The track is added when the encoder gives its
     * output format. With end set it waits for the end of stream, otherwise it takes only what is
     * ready.
     */
    public void drain(boolean end) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, end ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its track is added, so samples come after this.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                // SPS and PPS come in the output format, so the config buffer isn't a sample.
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Samples that arrive before the track exists are dropped.
                if (!config && bufferInfo.size > 0 && track >= 0) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track, output, bufferInfo);
                }
                // Every output buffer goes back to the encoder, written or not, or the encoder
                // runs out of them.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    public void release() {
        if (encoder != null) {
            try {
                // Throws when the encoder never started; that is ignored so that release still
                // runs.
                encoder.stop();
            } catch (Exception e) {
                // not started
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /** NV21 (Y, then V U pairs) to NV12 (Y, then U V pairs). */
    public static void toNv12(byte[] nv21, byte[] nv12, int ySize) {
        System.arraycopy(nv21, 0, nv12, 0, ySize);
        // Swaps each chroma pair, e.g. V,U becomes U,V. The i + 1 bound stops before a lone last
        // byte.
        for (int i = ySize; i + 1 < nv12.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
    }
}
