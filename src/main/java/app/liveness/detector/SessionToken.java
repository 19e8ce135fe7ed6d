package app.liveness.detector;

/** What a session is known by in events and reports. */
public class SessionToken {
    public final String id;

    public SessionToken(String id) {
        this.id = id;
    }

    public static SessionToken copyOf(SessionToken token) {
        // A new object with the same id. Null stays null.
        return token == null ? null : new SessionToken(token.id);
    }
}
