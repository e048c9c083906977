/*
 * SQLite helper for a local store of keys and per-locale translations that finds the best
 * translation for a resource name and type. lookup() keys a cache on the current locale plus the
 * default language. When that key changes, it rereads the configuration, rebuilds the argument
 * array with buildLocaleArgs() and then the SQL with buildQuery(), which reads that array. It then
 * fills in the first two slots and takes the single top-ranked row. Any schema version change
 * drops and recreates both tables.
 */
package app.localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Locale;

import app.util.StringUtils;

public class TranslationDatabase extends SQLiteOpenHelper {

    // CONSTRUCTORS
    public TranslationDatabase (Context context) {
        // Changing version 11 triggers onUpgrade or onDowngrade, and both wipe all stored
        // translations.
        super(context, "LokaliseSDK.db", null, 11);
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        this.resources = this.context.getResources();
        this.configuration = resources.getConfiguration();
        this.settings = new SettingsStore(this.context);
        // The handle is opened eagerly and is static, so each new instance replaces the handle
        // that every instance uses.
        database = getReadableDatabase();
    }

    // FIELDS
    Resources resources;
    SettingsStore settings;
    Context context;
    /**
     * The cache key always contains "/", so it never equals this initial value and the first
     * lookup always builds the query.
     */
    String lastLocale = "";
    Configuration configuration;
    String[] queryArgs;
    String query;

    public static SQLiteDatabase database;

    public Translation getTranslation (int resId, int type) {
        // An id with no resource entry makes getResourceEntryName throw
        // Resources.NotFoundException.
        return lookup(resources.getResourceEntryName(resId), type);
    }


    // QUERY
    public synchronized Translation lookup (String resourceName, int type) {
        Translation translation = null;
        if (StringUtils.isEmpty(resourceName)) return translation;

        // The default language is part of the key, so query and args are rebuilt when it changes.
        String locale = currentLocale() + "/" + settings.defaultLang.get();
        if (!lastLocale.equals(locale)) {
            // The configuration is refreshed first, so the args reflect the context's current
            // locale list.
            configuration = context.getResources().getConfiguration();
            queryArgs = buildLocaleArgs();
            query = buildQuery();
            lastLocale = locale;
        }

        // The reused array's first two slots are overwritten on every call, and the type is bound
        // as its decimal string.
        queryArgs[0] = resourceName;
        queryArgs[1] = "" + type;
        Cursor cursor = database.rawQuery(query, queryArgs);
        if (cursor == null || cursor.isClosed()) return translation;

        // The query has LIMIT 1, so at most one row arrives and the loop takes it.
        while(cursor.moveToNext()) {
            translation = new Translation(cursor.getInt(0), cursor.getString(1));
            break;
        }
        cursor.close();

        return translation;
    }

    // PUBLIC
    public void updateContext (Context context) {
        // lastLocale is not reset here; the query is rebuilt only if the next lookup sees a
        // different locale key.
        this.context = context;
        this.resources = context.getResources();
        this.configuration = resources.getConfiguration();
    }

    public void clearTranslations () {
        // Clearing translations before keys keeps the result independent of SQLite foreign-key
        // enforcement for the cascade.
        database.execSQL("DELETE FROM translations");
        database.execSQL("DELETE FROM keys");
    }

    @SuppressWarnings("deprecation")
    public String currentLocale () {
        String locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Gives mixed case such as "en-US"; it feeds only the cache key, while the bound args
            // are lowercased.
            locale = this.configuration.getLocales().get(0).getLanguage() + "-" + this.configuration.getLocales().get(0).getCountry();
        }else {
            locale = this.configuration.locale.getLanguage() + "-" + this.configuration.locale.getCountry();
        }
        return locale;
    }

    /**
     * Needs queryArgs already built. Each locale from slot 2 onward gets its position as a rank,
     * with double quotes doubled, so earlier locales sort first. For args [key, type, "en-us",
     * "en", "fr"], the ranks are en-us 0, en 1 and fr 2.
     */
    public String buildQuery () {
        StringBuilder order = new StringBuilder("CASE\n");
        for (int i = 2; i < queryArgs.length; i++) {
            order.append("WHEN t.").append("locale").append(" = \"").append(queryArgs[i].replace("\"", "\"\"")).append("\"").append(" THEN ").append((i - 2)).append("\n");
        }
        if (!StringUtils.isEmpty(settings.defaultLang.get())) {
            order.append("WHEN t.").append("locale").append(" = \"").append(settings.defaultLang.get().replace("\"", "\"\"")).append("\"").append(" THEN ").append((queryArgs.length - 2)).append("\n");
        }
        order.append("END ASC");

        // One placeholder per locale slot, so the default language in the last slot is matched in
        // the WHERE clause as well.
        String locales = TextUtils.join(" OR ", Collections.nCopies((queryArgs.length - 2), "t.locale = ?"));

        return "SELECT k.type, t.value" +
                " FROM keys k " +
                "  JOIN translations t ON k._id = key_id" +
                " WHERE " +
                "   k.key = ?" +
                "    AND k.type = ?" +
                "    AND (" + locales + "   ) " +
                "ORDER BY " + order +
                " LIMIT 1";
    }

    // Slots 0 and 1 hold the key and type; then "language-country" and "language" per locale,
    // then the default language if one is set.
    public String[] buildLocaleArgs () {
        // Adds one extra slot at the end when a default language is set.
        int defLang = StringUtils.isEmpty(settings.defaultLang.get()) ? 0 : 1;
        String[] args;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll = this.configuration.getLocales();
            // For locales en-US and fr-FR with default "de": n = 2*2+2+1 = 7, giving [_, _,
            // "en-us", "en", "fr-fr", "fr", "de"].
            int n = ((ll.size() * 2) + 2) + defLang;
            args = new String[n];
            for (int k = 0, ii = 2; k < ll.size(); k+= 1, ii += 2) {
                Locale locale = ll.get(k);
                // The bare language goes in the odd slot, after its language-country form, so it
                // ranks just below it.
                args[ii + 1] = locale.getLanguage().toLowerCase();
                String country = locale.getCountry();
                if (country != null){
                    country = country.toLowerCase();
                    args[ii] = args[(ii + 1)] + "-" + country;
                } else {
                    args[ii] = args[(ii + 1)];
                }
            }
            if (defLang > 0) {
                args[n - 1] = settings.defaultLang.get();
            }
        }else {
            // Before Android N only the single configuration locale is used: two locale slots
            // after key and type.
            Locale current = this.configuration.locale;
            int n = 4 + defLang;
            args = new String[n];
            args[3] = current.getLanguage().toLowerCase();
            String countryCode = current.getCountry();
            if (countryCode != null) {
                countryCode = countryCode.toLowerCase();
                args[2] = args[3] + "-" + countryCode;
            }else {
                args[2] = args[3];
            }
            if (defLang > 0) {
                args[n - 1] = settings.defaultLang.get();
            }
        }
        return args;
    }

    // ON CREATE
    @Override
    public void onCreate (SQLiteDatabase db) {

        // Each key row is unique per key and type because of the idx_unique_key index created
        // below.
        db.execSQL("CREATE TABLE keys (" +
                    "_id INTEGER PRIMARY KEY," +
                    "`key` TEXT," +
                    "type INTEGER DEFAULT 0," +
                    "updated_at INTEGER " +
                    ")");

        db.execSQL("CREATE TABLE translations (" +
                        "_id INTEGER PRIMARY KEY," +
                        "key_id INTEGER NOT NULL CONSTRAINT fk_key REFERENCES keys(_id) ON DELETE CASCADE," +
                        "value TEXT," +
                        "locale TEXT," +
                        "locale_length INTEGER DEFAULT 0," +
                        "is_default INTEGER DEFAULT 0," +
                        "updated_at INTEGER " +
                ")");

        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_key ON keys (`key`,type)");
        // At most one translation per key and locale.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_unique_translation ON translations (key_id,locale)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale ON translations (locale)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_locale_length ON translations (locale_length)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_is_default ON translations (is_default)");
    }

    // ON DOWNGRADE
    @Override
    public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade, so every stored row is discarded.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // A failure to enable write-ahead logging is logged, and the database stays open
                // without it.
                db.enableWriteAheadLogging();
            }catch (Exception e) {
                Log.e("onOpen", e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard all data and recreate the tables
        db.execSQL("DROP TABLE IF EXISTS keys");
        db.execSQL("DROP TABLE IF EXISTS translations");
        // Rebuilds both tables and all five indexes from scratch.
        onCreate(db);
    }
}
