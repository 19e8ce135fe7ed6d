/*
 * Sends one POST per call to Config.serverUrl plus the given path, with the bytes as an
 * octet-stream body and Config.networkTimeoutMillis for both connecting and reading, and wraps the
 * reply's text in an UploadResponse.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.liveness.detector.Config;
import util.LogUtil;

/** Posts to the liveness server named by Config.serverUrl. */
public class HttpClient {

    /** Any failure, or no server set, gives an empty answer. */
    public static UploadResponse post(String path, byte[] body) {
        // No request is made at all while no server is set.
        if (Config.serverUrl == null) return new UploadResponse("");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Config.serverUrl + path).openConnection();
            connection.setConnectTimeout(Config.networkTimeoutMillis);
            connection.setReadTimeout(Config.networkTimeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // A status of 400 or more reads the error stream, so an error reply's body is still
            // returned as text.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // getErrorStream can be null when no body came, which ends up as an empty answer; read
            // returns -1 at the end, stopping the loop.
            while (in != null && (n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            return new UploadResponse(answer.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.log("post " + path + " failed: " + e);
            // Callers can't tell a failed request from an empty reply; both give an empty body.
            return new UploadResponse("");
        } finally {
            // Runs on success and failure alike, so every connection is released.
            if (connection != null) connection.disconnect();
        }
    }
}
