package app.liveness.detector;

import android.util.Pair;

import java.net.URLEncoder;

import network.HttpClient;
import network.UploadResponse;
import tracking.DetectMode;

/** Sends the encrypted face data to the server's upload path for its mode. */
public class FaceUploader {

    /** The answer and what it cost in millis. */
    public static Pair<UploadResponse, Integer> upload(DetectMode mode, byte[] payload, SessionToken token) {
        long begin = System.currentTimeMillis();
        // The path is the mode's constant name in lower case, so a constant named X gives
        // "/upload/x".
        String path = "/upload/" + mode.name().toLowerCase();
        try {
            // The id is URL-encoded so that spaces or '&' cannot break the query. Without a token
            // the path carries no session parameter.
            if (token != null) path += "?session=" + URLEncoder.encode(token.id, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always supported in Java, so this branch only turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        UploadResponse response = HttpClient.post(path, payload);
        // The cost covers only the post.
        return new Pair<>(response, (int) (System.currentTimeMillis() - begin));
    }
}
