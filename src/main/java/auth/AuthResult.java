package auth;

/** The server's answer to the licence check or an upload; an empty answer keeps the defaults. */
public class AuthResult {
    public boolean success;
    /**
     * Kept when the answer carries no code.
     */
    public String code = "NO_RESPONSE";
    public String message;
    public String detail;
}
