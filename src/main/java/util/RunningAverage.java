/*
 * Keeps running statistics under the instance's lock, so adds and reads from different threads
 * don't interleave; tick() feeds it the milliseconds between consecutive calls, so a run of ticks
 * gives interval statistics.
 */
package util;

import org.json.JSONObject;

/** Count, average, minimum and maximum of the values added; tick() adds the time since the last tick. */
public class RunningAverage {
    public long count;
    public double sum;
    public double min;
    public double max;
    public long lastTick;

    public synchronized void add(Number value) {
        double v = value.doubleValue();
        // The first value seeds min and max, since their zero defaults would otherwise win.
        if (count == 0 || v < min) min = v;
        if (count == 0 || v > max) max = v;
        count++;
        sum += v;
    }

    public synchronized void tick() {
        long now = System.currentTimeMillis();
        // The first tick only records the time; ticks at 1000 and 1250 add one value, 250.
        if (lastTick != 0) add(now - lastTick);
        lastTick = now;
    }

    public synchronized double getAverage() {
        return count == 0 ? 0 : sum / count;
    }

    public synchronized JSONObject getSummary() {
        JSONObject summary = new JSONObject();
        JsonUtil.put(summary, "count", count);
        JsonUtil.put(summary, "avg", getAverage());
        JsonUtil.put(summary, "min", min);
        JsonUtil.put(summary, "max", max);
        return summary;
    }
}
