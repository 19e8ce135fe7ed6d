package util;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /** Scales down so the longer side is at most maxSize. */
    public static Bitmap scale(Bitmap bitmap, int maxSize) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Already within maxSize, the same bitmap comes back, not a copy.
        if (longer <= maxSize) return bitmap;
        // Integer scaling: 4000x3000 at maxSize 1000 gives 1000x750. Math.max keeps a very thin
        // side from rounding down to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * maxSize / longer),
                Math.max(1, bitmap.getHeight() * maxSize / longer), true);
    }

    /** The camera facing frames are taken from unless Config says otherwise. */
    public static int getDefaultMode() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
