package app.util;

public final class StringUtils {

    /**
     * Null and "" are empty; blank text counts as empty too unless trim is false.
     */
    public static boolean isEmpty(String value, boolean trim) {
        return value == null || (trim ? value.trim() : value).isEmpty();
    }

    public static boolean isEmpty(String value) {
        return isEmpty(value, true);
    }
}
