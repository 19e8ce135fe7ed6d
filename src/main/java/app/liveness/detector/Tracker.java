/*
 * Collects metric events and posts them as JSON arrays to the /events path through HttpClient.
 * Each record call queues a task on one daemon thread; the task builds the event, turns it into
 * JSON with the session id and the call's time, and either posts it alone or adds it to pending.
 * The single thread runs tasks in the order they were queued, so flush and clearStageTimes act
 * only after everything recorded before them. Stage times live in a separate map keyed by session
 * id and stage, so each stage is tracked once per session.
 */
package app.liveness.detector;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import network.HttpClient;
import tracking.AnalyticsEvent;
import tracking.EventProvider;
import tracking.EventType;
import tracking.MetricEvent;
import util.JsonUtil;
import util.LogUtil;

/**
 * Sends events to the server's event path. Providers run later on the tracker's own thread;
 * immediate events go at once, the others on flush().
 */
public class Tracker {
    /**
     * Created lazily by getInstance; callers share this one tracker and its queue.
     */
    public static Tracker instance;

    /**
     * A single worker means no two tasks ever overlap, which is what lets pending be used without
     * a lock.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "liveness_tracker");
            // Daemon, so queued events never keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    /** Touched only on the tracker's thread. */
    public JSONArray pending = new JSONArray();
    /** First time each stage was seen, per session. */
    public final ConcurrentHashMap<String, Long> stageTimes = new ConcurrentHashMap<>();

    public static synchronized Tracker getInstance() {
        if (instance == null) instance = new Tracker();
        return instance;
    }

    public void record(final EventProvider provider, final SessionToken token) {
        // Taken at the call, so the event carries the time it was recorded, not the time the queue
        // reached it.
        final long time = System.currentTimeMillis();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MetricEvent event = provider.provide();
                    if (event != null) send(event, token, time);
                } catch (Throwable e) {
                    LogUtil.log("event skipped: " + e);
                }
            }
        });
    }

    public void recordMetric(EventProvider provider, SessionToken token) {
        record(provider, token);
    }

    public void track(final String action, SessionToken token) {
        record(new EventProvider() {
            @Override
            public MetricEvent provide() {
                return new MetricEvent.Builder(action).build();
            }
        }, token);
    }

    public void trackEventType(final EventType type, SessionToken token) {
        record(new EventProvider() {
            @Override
            public MetricEvent provide() {
                return new AnalyticsEvent.Builder(type).build();
            }
        }, token);
    }

    /** Posts a stage the first time a session reaches it. */
    public void trackStage(String stage, SessionToken token) {
        // putIfAbsent returns null only for the first caller with this key, so the event goes out
        // once per session even if several threads reach the stage; stage "Blink" gives the event
        // stage_blink.
        if (stageTimes.putIfAbsent(key(stage, token), System.currentTimeMillis()) == null) {
            track("stage_" + stage.toLowerCase(), token);
        }
    }

    /**
     * Null when this session has not reached the stage or its times were cleared.
     */
    public Long getStageTime(String stage, SessionToken token) {
        return stageTimes.get(key(stage, token));
    }

    /** Runs after the providers already handed in, which may still read the stage times. */
    public void clearStageTimes(final SessionToken token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String key : stageTimes.keySet()) {
                    // key with an empty stage gives the session's prefix, for example "abc/" for
                    // id abc, or "/" when the token is null.
                    if (key.startsWith(key("", token))) stageTimes.remove(key);
                }
            }
        });
    }

    public void trackError(final Throwable error, SessionToken token) {
        record(new EventProvider() {
            @Override
            public MetricEvent provide() {
                // Marked immediate, so send posts it alone at once instead of holding it for
                // flush.
                return new MetricEvent.Builder("error").put("error", Log.getStackTraceString(error))
                        .setImmediate(true).build();
            }
        }, token);
    }

    /** Sent at once on the crashing thread, as the process may end right after. */
    public void trackCrash(String crashInfo, SessionToken token) {
        // Skips both pending and the executor, so no events queued earlier go out with it.
        JSONArray events = new JSONArray();
        events.put(toJson(new MetricEvent.Builder("crash").put("crash_info", crashInfo).build(),
                token, System.currentTimeMillis()));
        post(events);
    }

    public void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Nothing is posted when no non-immediate events have arrived since the last
                // flush.
                if (pending.length() == 0) return;
                post(pending);
                // The server's answer is not read; the array is replaced whatever the post
                // returned.
                pending = new JSONArray();
            }
        });
    }

    /**
     * For non-immediate events this writes pending, so it must run on the tracker's thread, as
     * record's tasks do.
     */
    public void send(MetricEvent event, SessionToken token, long time) {
        JSONObject json = toJson(event, token, time);
        if (event.immediate) {
            post(new JSONArray().put(json));
        } else {
            pending.put(json);
        }
    }

    public static JSONObject toJson(MetricEvent event, SessionToken token, long time) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "name", event.name);
        JsonUtil.put(json, "session", token == null ? null : token.id);
        JsonUtil.put(json, "time", time);
        JsonUtil.put(json, "values", event.values);
        return json;
    }

    public static void post(JSONArray events) {
        // The whole array is sent as one UTF-8 body; HttpClient returns an empty answer when no
        // server is set.
        HttpClient.post("/events", events.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static String key(String stage, SessionToken token) {
        // Session id, a slash, then the stage; a null token gives an empty id.
        return (token == null ? "" : token.id) + "/" + stage;
    }
}
