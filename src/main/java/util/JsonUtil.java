package util;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JsonUtil {

    /**
     * Fills the public boolean and String fields of a new instance from the keys of the same name.
     * Never null: an empty or broken text gives the class's defaults.
     */
    public static <T> T parse(String text, Class<T> clazz) {
        try {
            // Needs an accessible no-arg constructor; a failure here becomes the
            // IllegalArgumentException below.
            T result = clazz.newInstance();
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                return result;
            }
            for (Field field : clazz.getFields()) {
                // Static fields and absent keys keep the value the constructor gave.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) continue;
                String name = field.getName();
                if (field.getType() == boolean.class) {
                    // A value org.json cannot read as a boolean sets false, not the field's
                    // default.
                    field.setBoolean(result, json.optBoolean(name));
                } else {
                    // Every non-boolean field gets a string, so a number 5 becomes "5". A field of
                    // another type makes set throw.
                    field.set(result, json.isNull(name) ? null : json.optString(name));
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse into " + clazz.getName(), e);
        }
    }

    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // A failed put, such as a NaN or infinite number, is only logged, and the object goes
            // on without the key.
            LogUtil.log("json put " + key + ": " + e.getMessage());
        }
    }

    /** Null when the key is missing. */
    public static String getString(JSONObject object, String key) {
        // An explicit JSON null also gives null. Other values come back as strings.
        return object.isNull(key) ? null : object.optString(key);
    }
}
