/*
 * A MetricEvent whose name is an EventType's constant name in lower case, with a builder that adds
 * typed setters for the cost, success, message and error values.
 */
package tracking;

import org.json.JSONObject;

/**
 * An event of a known EventType, with its cost, outcome and message among its values.
 */
public class AnalyticsEvent extends MetricEvent {

    public AnalyticsEvent(String name, JSONObject values, boolean immediate) {
        super(name, values, immediate);
    }

    public static class Builder extends MetricEvent.Builder {

        public Builder(EventType type) {
            // The name is the enum constant's name lower-cased, so every event of one type shares
            // a name.
            super(type.name().toLowerCase());
        }

        public Builder setCost(int cost) {
            return put("cost", cost);
        }

        public Builder setSuccess(boolean success) {
            return put("success", success);
        }

        public Builder setMessage(String message) {
            return put("message", message);
        }

        public Builder setError(Throwable error) {
            // String.valueOf turns a null error into the text null instead of failing.
            return put("error", String.valueOf(error));
        }

        /**
         * Overridden only to return this subtype, so chains can keep calling the typed setters
         * after put.
         */
        @Override
        public Builder put(String key, Object value) {
            super.put(key, value);
            return this;
        }

        /**
         * Same reason as put: returning Builder keeps the typed setters in reach along a chain.
         */
        @Override
        public Builder setImmediate(boolean immediate) {
            super.setImmediate(immediate);
            return this;
        }

        @Override
        public AnalyticsEvent build() {
            return new AnalyticsEvent(name, values, immediate);
        }
    }
}
