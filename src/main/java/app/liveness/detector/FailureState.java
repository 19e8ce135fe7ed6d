package app.liveness.detector;

import detection.AbortReason;
import tracking.ErrorCode;

/** How the process's last session ended: the reason, its message and the server's verdict. */
public class FailureState {
    public static volatile String reason = ErrorCode.UNDEFINED.name();
    public static volatile String message;
    /** Set from the server's verdict by NativeBridge.saveUploadResult. */
    public static volatile boolean success;

    public static void setErrorCode(ErrorCode code) {
        reason = code.name();
    }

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
        return success;
    }

    public static void recordAbort(AbortReason abortReason) {
        reason = abortReason.name();
    }
}
