package util;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

public class Environment {

    /** Stable for a device and build, and needs no context. */
    public static String getDeviceId() {
        // The same facts always give the same name-based UUID, so two devices of one model and
        // build share an id.
        String facts = Build.BRAND + "/" + Build.MODEL + "/" + Build.HARDWARE + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(facts.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
