/*
 * Ties one key of a SharedPreferences file to a string. get returns the default, which may be
 * null, while the key is unset, and putString writes through apply: in memory at once, on disk
 * later.
 */
package app.preferences;

import android.content.SharedPreferences;

public class StringPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    public StringPreference(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String value) {
        preferences.edit().putString(key, value).apply();
    }
}
