/*
 * Hands out typed wrappers over one preferences file. Each call makes a new wrapper, but wrappers
 * given the same key read and write one stored value, as ResponseCache does for its clock offset.
 */
package app.storage;

import android.content.Context;

import app.preferences.LongPreference;
import app.preferences.StringPreference;

public class PreferenceStorage {
    private final BasePreferences base;

    public PreferenceStorage(BasePreferences base) {
        this.base = base;
    }

    public PreferenceStorage(Context context, String name) {
        this(new BasePreferences(context, name));
    }

    protected StringPreference stringPreference(String key, String defaultValue) {
        return new StringPreference(base.preferences, key, defaultValue);
    }

    public LongPreference longPreference(String key, long defaultValue) {
        return new LongPreference(base.preferences, key, defaultValue);
    }
}
