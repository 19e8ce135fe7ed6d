package util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import security.Keys;

public class FileUtil {

    /**
     * Writes a value encrypted under the key. No context is handed in, so it goes to the
     * platform's temp folder, which on Android is the app's cache.
     */
    public static void write(String key, String name, String value) {
        try {
            // Replaces any file of that name.
            FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), name));
            // The file holds the IV first, then the ciphertext, as Keys.encrypt lays them out.
            out.write(Keys.encrypt(key, value.getBytes(Charset.forName("UTF-8"))));
            out.close();
        } catch (Exception e) {
            // Failures are only logged; the caller can't tell.
            LogUtil.log("write " + name + " failed: " + e);
        }
    }

    /**
     * The app's private files folder, which is not where write puts its files.
     */
    public static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
