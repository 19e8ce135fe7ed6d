package tracking;

/** Why a session failed, as FailureState keeps it. */
public enum ErrorCode {
    ALREADY_INIT,
    AUTH_BAD_NETWORK,
    CHECKING_BAD_NETWORK,
    MODEL_ERROR,
    NO_UPLOAD_IMAGE,
    /**
     * For a failure that no other code fits.
     */
    UNDEFINED,
    USER_GIVE_UP
}
