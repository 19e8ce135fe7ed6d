/*
 * Wraps one CameraFrame and turns it upright. toBitmap converts the NV21 data in a single pass
 * into an ARGB bitmap and an upright one-byte brightness plane, rotating and mirroring each pixel
 * as it goes, and caches the bitmap. width, height and faceData are set only once that conversion
 * succeeds. preprocess keeps a full-size JPEG, while getImage and getFinalImages encode scaled or
 * full copies from the same cached bitmap.
 */
package app.liveness.detector;

import android.graphics.Bitmap;

import util.ImageUtil;

/** A camera frame turned upright: its brightness for the model and its images as JPEG. */
public class ProcessedFrame {
    /**
     * Used for every image except AUDIT, which takes NativeBridge's preview quality.
     */
    public static final int JPEG_QUALITY = 90;

    public final CameraFrame frame;
    /**
     * Copied at construction, so a later setFrameId on the frame does not reach this field.
     */
    public final int frameId;
    /** Upright brightness, one byte a pixel; null when the frame gave none. */
    public byte[] faceData;
    public int width;
    public int height;
    public FaceQuality quality;
    /** The whole upright frame as JPEG. */
    public byte[] captureData;
    public byte[] auditImage;
    public Bitmap bitmap;

    public ProcessedFrame(CameraFrame frame) {
        this.frame = frame;
        this.frameId = frame.frameId;
    }

    public void preprocess() {
        // When conversion fails, captureData stays null.
        if (toBitmap() == null) return;
        captureData = ImageUtil.compress(bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
    }

    /** NV21 to upright ARGB, in plain Java. Null when the data is shorter than the frame. */
    public Bitmap toBitmap() {
        // The cache means the conversion runs at most once per successful frame.
        if (bitmap != null) return bitmap;
        int w = frame.width;
        int h = frame.height;
        byte[] nv21 = frame.nv21;
        // NV21 holds w*h luma bytes and then w*h/2 bytes of interleaved V and U. For example,
        // 640x480 needs 307,200 + 153,600 = 460,800 bytes.
        if (nv21 == null || w <= 0 || h <= 0 || nv21.length < w * h * 3 / 2) return null;
        // Only 90 and 270 swap the sides. Any rotation other than 90, 180 or 270 falls to the
        // default case and is treated as 0.
        boolean turned = frame.rotation == 90 || frame.rotation == 270;
        int outW = turned ? h : w;
        int outH = turned ? w : h;
        int[] argb = new int[w * h];
        byte[] luma = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = nv21[y * w + x] & 0xff;
                // One VU row serves two luma rows, and x & ~1 rounds x down to even so that two
                // pixels share a pair. For example, w=640, x=5, y=3 gives 307,200 + 640 + 4 =
                // 307,844, with V at that index and U right after it.
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // These are the usual BT.601 coefficients, and each channel is clamped to 0 to
                // 255.
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                int ox;
                int oy;
                switch (frame.rotation) {
                    case 90:
                        // Turns clockwise. For w=640 and h=480, source (0,0) lands at (479,0), the
                        // top right of the 480x640 result.
                        ox = h - 1 - y;
                        oy = x;
                        break;
                    case 180:
                        ox = w - 1 - x;
                        oy = h - 1 - y;
                        break;
                    case 270:
                        ox = y;
                        oy = w - 1 - x;
                        break;
                    default:
                        ox = x;
                        oy = y;
                }
                // The mirror comes after rotation, across the upright width.
                if (frame.flip) ox = outW - 1 - ox;
                // Alpha is fully opaque, and because clamp keeps each channel within 0 to 255, the
                // shifted channels never overlap.
                argb[oy * outW + ox] = 0xff000000 | (r << 16) | (g << 8) | b;
                // The luma goes to the same upright position, so faceData lines up pixel for pixel
                // with the bitmap.
                luma[oy * outW + ox] = (byte) lum;
            }
        }
        width = outW;
        height = outH;
        faceData = luma;
        bitmap = Bitmap.createBitmap(argb, outW, outH, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    public static int clamp(float value) {
        // Rounds first, then clamps; for example, 300.4 becomes 255 and -3.2 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public byte[] getImage(ImageType type) {
        Bitmap image = toBitmap();
        switch (type) {
            case AUDIT:
                // AUDIT is scaled to NativeBridge's preview size at preview quality;
                // FAR_ORIGINAL_SIZE keeps full size; BLINK and NEAR take the default, scaled to
                // Config's result picture size at quality 90.
                return ImageUtil.compress(ImageUtil.scale(image, NativeBridge.getPreviewImageSize()),
                        Bitmap.CompressFormat.JPEG, NativeBridge.getPreviewImageQuality());
            case FAR_ORIGINAL_SIZE:
                return ImageUtil.compress(image, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
            default:
                return ImageUtil.compress(ImageUtil.scale(image, Config.getResultPictureSize()),
                        Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
        }
    }

    /** The result picture, the preview picture and the whole frame. */
    public byte[][] getFinalImages() {
        // All three encodes reuse the cached bitmap, so the conversion is not repeated.
        return new byte[][]{getImage(ImageType.NEAR), getImage(ImageType.AUDIT), getImage(ImageType.FAR_ORIGINAL_SIZE)};
    }
}
