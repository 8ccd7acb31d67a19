/*
 * Null-tolerant reads of single values from a Gson JsonObject, for callers that want a default
 * instead of checking each key.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonHelper {

    private JsonHelper() { }

    /** The value as a string; null when the key is missing or JSON null. */
    public static String getString(JsonObject object, String key) {
        // A null object counts the same as a missing key.
        JsonElement e = object == null ? null : object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The value as a double; 0 when the key is missing or JSON null. */
    public static double getDouble(JsonObject object, String key) {
        JsonElement e = object == null ? null : object.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }
}
