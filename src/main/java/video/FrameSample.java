package video;

/** One NV21 preview frame for the video, with the time it came. */
public class FrameSample {
    public final byte[] frame;
    public final long timeMillis;

    public FrameSample(byte[] frame, long timeMillis) {
        // Kept as given, not copied, so later writes to the buffer show here.
        this.frame = frame;
        this.timeMillis = timeMillis;
    }
}
