/*
 * A named event carrying a JSONObject of values and a flag for sending it at once. Its Builder
 * collects values one by one or copied from another object, and build hands them to a new event.
 */
package tracking;

import org.json.JSONObject;

import java.util.Iterator;

import util.JsonUtil;

/**
 * A named event with its values. Immediate events are sent at once, the others on flush.
 */
public class MetricEvent {
    public final String name;
    public final JSONObject values;
    public final boolean immediate;

    public MetricEvent(String name, JSONObject values, boolean immediate) {
        this.name = name;
        this.values = values;
        this.immediate = immediate;
    }

    public static class Builder {
        public final String name;
        /**
         * Starts empty; build passes this same object to the event, so puts made on the builder
         * after build show in that event.
         */
        public final JSONObject values = new JSONObject();
        /**
         * False unless set, so events wait for flush by default.
         */
        public boolean immediate;

        public Builder(String name) {
            this.name = name;
        }

        public Builder put(String key, Object value) {
            JsonUtil.put(values, key, value);
            return this;
        }

        public Builder putAll(JSONObject object) {
            // A null object adds nothing; otherwise each of its keys goes through put, so keys
            // already set are written again.
            if (object != null) {
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    put(key, object.opt(key));
                }
            }
            return this;
        }

        public Builder setImmediate(boolean immediate) {
            this.immediate = immediate;
            return this;
        }

        public MetricEvent build() {
            return new MetricEvent(name, values, immediate);
        }
    }
}
