package report;

import android.util.Log;

/**
 * Takes the process's uncaught exceptions, hands their text to onCrash, then to the handler that
 * was there before.
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler previous;

    public abstract void onCrash(String crashInfo);

    public void register() {
        // Kept so that crashes still reach the handler that was there before.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void unregister() {
        // Restores only when this is still the default, so a handler set later isn't removed.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // onCrash runs first. If it throws, the previous handler is never called.
        onCrash(Log.getStackTraceString(error));
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
