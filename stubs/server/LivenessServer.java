package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the liveness server, which can't be had here: a small HTTP server on a free
 * loopback port. Its licence check always refuses. An upload with a body is taken as live and
 * answered with an id made from the body; an empty one is refused. Events are kept and taken.
 */
public class LivenessServer {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public HttpServer server;
    /** Every event posted, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** Starts on a free loopback port; returns the address for Config.serverUrl. */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                read(exchange);
                answer(exchange, "{\"success\":false,\"code\":\"LICENSE_REFUSED\","
                        + "\"message\":\"licence refused\",\"detail\":\"no licence for this app\"}");
            }
        });
        server.createContext("/upload/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                byte[] body = read(exchange);
                if (body.length == 0) {
                    answer(exchange, "{\"success\":false,\"code\":\"EMPTY_UPLOAD\",\"message\":\"no face data\"}");
                    return;
                }
                answer(exchange, "{\"success\":true,\"code\":\"LIVE\",\"message\":\"live\",\"id\":\"" + digest(body) + "\"}");
            }
        });
        server.createContext("/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    JSONArray posted = new JSONArray(new String(read(exchange), UTF8));
                    for (int i = 0; i < posted.length(); i++) events.add(posted.getJSONObject(i));
                    answer(exchange, "{\"success\":true}");
                } catch (Exception e) {
                    answer(exchange, "{\"success\":false,\"code\":\"BAD_EVENTS\"}");
                }
            }
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events of that name, in order. */
    public List<JSONObject> events(String name) {
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) found.add(event);
        }
        return found;
    }

    public static byte[] read(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
            return body.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static void answer(HttpExchange exchange, String json) {
        try {
            byte[] bytes = json.getBytes(UTF8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    public static String digest(byte[] body) throws IllegalStateException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
