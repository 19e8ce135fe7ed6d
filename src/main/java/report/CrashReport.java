/*
 * Builds a report as one JSONObject: putString writes to the top level, putValue to a detail
 * object, and build then adds the fixed fields and nests detail under info. The product, app name
 * and SDK version come from public methods a subclass can override. build fills and returns the
 * same report object each time, refreshing its time.
 */
package report;

import android.content.Context;

import org.json.JSONObject;

import util.JsonUtil;

/**
 * A report's envelope: type, version, product, app and SDK at the top with the strings put there,
 * and the values under info.detail.
 */
public class CrashReport {
    public final Context context;
    public final String type;
    public final String version;
    public final JSONObject report = new JSONObject();
    public final JSONObject detail = new JSONObject();

    public CrashReport(Context context, String type, String version) {
        this.context = context;
        this.type = type;
        this.version = version;
    }

    public String getProductId() {
        return "";
    }

    /**
     * The app name is the package name of the context given to the constructor.
     */
    public String getAppName() {
        return context.getPackageName();
    }

    public String getSdkVersion() {
        return version;
    }

    public void putValue(String key, Object value) {
        JsonUtil.put(detail, key, value);
    }

    public void putString(String key, String value) {
        JsonUtil.put(report, key, value);
    }

    public JSONObject build() {
        // The fixed keys are written after any putString calls, into the same object those calls
        // filled.
        JsonUtil.put(report, "type", type);
        JsonUtil.put(report, "version", version);
        JsonUtil.put(report, "product_id", getProductId());
        JsonUtil.put(report, "app_name", getAppName());
        JsonUtil.put(report, "sdk_version", getSdkVersion());
        JsonUtil.put(report, "time", System.currentTimeMillis());
        // A new info object is made on each build, but it wraps the same detail object, so later
        // putValue calls show in it.
        JSONObject info = new JSONObject();
        JsonUtil.put(info, "detail", detail);
        JsonUtil.put(report, "info", info);
        return report;
    }
}
