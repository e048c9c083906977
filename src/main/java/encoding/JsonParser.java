/*
 * Maps JSON text onto a given class using one shared Gson instance with default settings.
 */
package encoding;

import com.google.gson.Gson;

public final class JsonParser {
    private static final Gson gson = new Gson();

    public static <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
