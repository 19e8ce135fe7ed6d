package network;

/** A server's answer; the body is empty when none came. */
public class UploadResponse {
    public final String body;

    public UploadResponse(String body) {
        // Null becomes "", so callers can read the body without checking for null.
        this.body = body == null ? "" : body;
    }

    public String getBody() {
        return body;
    }
}
