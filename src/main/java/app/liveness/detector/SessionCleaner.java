package app.liveness.detector;

import android.content.Context;

/** Drops what a released session left in memory: the native-side store and its stage times. */
public class SessionCleaner {

    public static void clean(Context context, SessionToken token) {
        // NativeBridge is process-wide, so this drops everything it holds, not only this token's
        // data.
        NativeBridge.clear();
        Tracker.getInstance().clearStageTimes(token);
    }
}
