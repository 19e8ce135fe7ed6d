package app.liveness.detector;

import detection.AbortReason;
import tracking.ErrorCode;

/**
 * How the process's last session ended: the reason and its message. A live verdict from the
 * server, which NativeBridge.saveUploadResult takes in, is the reason SUCCESS.
 */
public class FailureState {
    public static final String SUCCESS = "SUCCESS";
    /**
     * Volatile because it is written and read on different threads without a lock. It stays
     * UNDEFINED until something records an outcome.
     */
    public static volatile String reason = ErrorCode.UNDEFINED.name();
    public static volatile String message;

    public static void setErrorCode(ErrorCode code) {
        reason = code.name();
    }

    /**
     * Takes any name. This is how SUCCESS, which is not an ErrorCode, gets set.
     */
    public static void setErrorCodeName(String name) {
        reason = name;
    }

    public static void setMessage(String text) {
        message = text;
    }

    public static String getReason() {
        return reason;
    }

    public static boolean isSuccess() {
        return SUCCESS.equals(reason);
    }

    /**
     * Abort reasons share this field with error codes, so the last writer wins.
     */
    public static void recordAbort(AbortReason abortReason) {
        reason = abortReason.name();
    }
}
