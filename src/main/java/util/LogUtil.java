/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package util;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "liveness";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
