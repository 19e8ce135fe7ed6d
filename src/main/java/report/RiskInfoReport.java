/*
 * Collects the device's facts into the detail object of a CrashReport envelope while it is
 * constructed, so the values describe the moment it was created and build only adds the envelope
 * fields.
 */
package report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;

import device.DeviceInfo;

/** The device's risk facts, in a CrashReport envelope. */
public class RiskInfoReport extends CrashReport {

    public RiskInfoReport(Context context, String type, String version) {
        super(context, type, version);
        DeviceInfo device = new DeviceInfo(context);
        putValue("brand", Build.BRAND);
        putValue("model", Build.MODEL);
        putValue("manufacturer", Build.MANUFACTURER);
        putValue("fingerprint", Build.FINGERPRINT);
        putValue("os_version", device.getOsVersion());
        putValue("sdk_int", Build.VERSION.SDK_INT);
        putValue("cpu_core_number", device.getCpuCoreCount());
        putValue("memory_total_size", device.getTotalMemory());
        // Emulator when the fingerprint starts with generic or the hardware name contains goldfish
        // or ranchu.
        putValue("emulator", Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu"));
        // Reads the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo.
        putValue("debuggable", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Rooted only means an su file exists at one of these two paths.
        putValue("rooted", new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
    }
}
