package app.liveness.detector;

/** One NV21 preview frame as the camera gave it. */
public class CameraFrame {
    public final byte[] nv21;
    public final int width;
    public final int height;
    /** Clockwise degrees that turn the frame upright. */
    public final int rotation;
    /** Mirrors the upright image; set when the camera isn't the default one. */
    public final boolean flip;
    /**
     * Taken when this object is built, so it is the time the frame reached the library, not the
     * camera's capture time.
     */
    public final long time = System.currentTimeMillis();
    public int frameId;

    public CameraFrame(byte[] nv21, int width, int height, int rotation, boolean flip) {
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.flip = flip;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    /** Mean brightness of the frame, from 0 to 1. */
    public float getQuality() {
        long sum = 0;
        // Only the Y plane is read, which is the first width*height bytes of NV21. The min keeps a
        // short buffer in range; a 640x480 frame reads 307200 bytes.
        int pixels = Math.min(width * height, nv21.length);
        for (int i = 0; i < pixels; i++) sum += nv21[i] & 0xff;
        // A frame with no pixels gives 0, not a division by zero.
        return pixels == 0 ? 0 : sum / (pixels * 255f);
    }

    public byte[] getYuvData() {
        return nv21;
    }
}
