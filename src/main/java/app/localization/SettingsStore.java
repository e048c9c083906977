/*
 * Typed preferences stored in a preference file named "topup", each declared with its key and
 * default value.
 */
package app.localization;

import android.content.Context;

import app.preferences.LongPreference;
import app.preferences.StringPreference;
import app.storage.BasePreferences;
import app.storage.PreferenceStorage;

public class SettingsStore extends PreferenceStorage {

    public SettingsStore (Context context) {
        super(new BasePreferences(context, "topup"));
    }

    public StringPreference buildVersion = stringPreference("current_app_build", "0");
    public LongPreference bundleId = longPreference("bundle_id", 0L);
    /**
     * An empty string here means no default language, and TranslationDatabase then adds no
     * fallback locale.
     */
    public StringPreference defaultLang = stringPreference("default_lang", "");
    /**
     * Empty by default, like the default language.
     */
    public StringPreference langOverride = stringPreference("lang_override", "");
    public StringPreference langOverrideCountry = stringPreference("lang_override_country", "");
}
