/*
 * Reads device facts for reports: the runtime's available processor count, total memory in bytes
 * from ActivityManager through the held context, and the OS release string.
 */
package device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public long getTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
