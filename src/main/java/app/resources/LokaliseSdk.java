/*
 * Keeps one process-wide SDK object that owns a settings store, a translation database created on
 * first use, and a network client for over-the-air translation updates. When it is built, it
 * records the device locale once, clears cached translations if the app build string has changed,
 * and reapplies any saved language override to the context's Resources. init creates the object if
 * needed and stores the API key and project id; configure then registers the production
 * environment and a header provider that builds request headers from the current app locale, the
 * recorded device locale, the bundle id and the build values each time it is called. getInstance
 * throws until getOrCreate or init has created the instance. The ready, prerelease and
 * autoUpdateEnabled flags are static and shared.
 */
package app.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.widget.VectorEnabledTintResources;

import app.api.ProjectConfig;
import app.callback.ResponseCallback;
import androidx.collection.ArrayMap;
import androidx.appcompat.app.AppCompatDelegate;
import app.device.AppBuildProvider;
import app.device.DeviceIdProvider;
import app.errors.SdkNotInitializedException;
import app.headers.HeaderProvider;
import app.http.NetworkClient;
import app.localization.SettingsStore;
import app.localization.TranslationDatabase;
import app.network.SdkRequest;
import app.network.SdkResponse;
import app.util.AppBuildIds;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LokaliseSdk {
    /**
     * Single shared object, assigned only under the class lock by getOrCreate or init.
     */
    private static LokaliseSdk instance;
    /**
     * Set to true by initDefaults when AppCompat reports VectorEnabledTintResources should be
     * used, or set directly through setReady.
     */
    private static boolean ready = false;
    private String apiKey = null;
    private Context context;
    /**
     * While true, hasBundleMismatch compares the code name with the installed build; otherwise it
     * reports no mismatch.
     */
    private static boolean autoUpdateEnabled = true;
    private NetworkClient client;
    /**
     * These three are filled on the first loadDefaultLocale call, before any override changes
     * Locale's default, so they keep the device locale for the Device-Language header.
     */
    private static String defaultLanguage;
    private static String defaultCountry;
    private static Locale defaultLocale;
    private String projectId = null;
    /**
     * When true, the header provider adds X-Lokalise-Prerelease.
     */
    private static boolean prerelease = false;
    /**
     * Persists the build version, bundle id and language override (code and country) between runs.
     */
    SettingsStore prefs;
    /**
     * Null until getOrCreateStore first builds it.
     */
    TranslationDatabase store;
    /**
     * Device id read in configure and sent as X-Lokalise-UID.
     */
    private String uid = null;

    private LokaliseSdk(Context context) {
        // Prefers the application context so the long-lived singleton holds the application-wide
        // context rather than a shorter-lived one.
        if (context.getApplicationContext() != null) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        // prefs must exist before the next three calls read it, and loadDefaultLocale runs before
        // restoreSavedLocale so the device locale is recorded before the saved override replaces
        // Locale's default.
        this.prefs = new SettingsStore(this.context);
        checkBuildChanged(this.context);
        loadDefaultLocale();
        initDefaults();
        restoreSavedLocale();
    }

    private void checkBuildChanged(Context context) {
        String appBuild = AppBuildIds.getBuild(context);
        // On a changed build string, resets the stored bundle id to 0, records the new build and
        // clears stored translations, so translations saved under another build are not served.
        if (!appBuild.equals(this.prefs.buildVersion.get())) {
            this.prefs.bundleId.putLong(0L);
            this.prefs.buildVersion.putString(appBuild);
            getOrCreateStore(context).clearTranslations();
        }
    }

    public static void initDefaults() {
        // Only when AppCompat says VectorEnabledTintResources should be used does this mark the
        // SDK ready and turn off AppCompat's vector-from-resources flag.
        if (VectorEnabledTintResources.shouldBeUsed()) {
            setReady(true);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(false);
        }
    }

    /**
     * Both the synchronized method and the inner block take the class lock, which Java allows
     * because the lock is reentrant.
     */
    public static synchronized LokaliseSdk getInstance() {
        LokaliseSdk lokaliseSdk;
        synchronized (LokaliseSdk.class) {
            if (instance == null) {
                throw new SdkNotInitializedException("Lokalise SDK was not initialised! Please call LokaliseSDK.init(<apiKey>, <projectId>) first.");
            }
            lokaliseSdk = instance;
        }
        return lokaliseSdk;
    }

    /**
     * Creates the instance without an API key or project id, so no network client is set up until
     * init runs on the same object.
     */
    public static synchronized LokaliseSdk getOrCreate(Context context) {
        LokaliseSdk lokaliseSdk;
        synchronized (LokaliseSdk.class) {
            if (instance == null) {
                if (context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                instance = new LokaliseSdk(context);
            }
            lokaliseSdk = instance;
        }
        return lokaliseSdk;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * A repeated call keeps the existing instance, ignores the new context and reconfigures it
     * with the new key and project id.
     */
    public static synchronized LokaliseSdk init(String apiKey, String projectId, Context context) {
        LokaliseSdk lokaliseSdk;
        synchronized (LokaliseSdk.class) {
            if (instance == null) {
                instance = new LokaliseSdk(context);
            }
            instance.configure(apiKey, projectId);
            lokaliseSdk = instance;
        }
        return lokaliseSdk;
    }

    private void configure(final String apiKey, final String projectId) {
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.uid = DeviceIdProvider.getDeviceId(this.context);
        // If the installed build differs from the code name, the key and id are still stored but
        // no network client is created.
        if (!hasBundleMismatch()) {
            this.client = NetworkClient.init(this.context);
            this.client.addEnvironment("Production", "https://ota.lokalise.co/v2.0");
            this.client.setHeaderProvider(new HeaderProvider() {
                @Override
                public Map<String, String> getHeaders() {
                    String appLang;
                    Map<String, String> headers = new ArrayMap<>();
                    String pkgName = AppBuildIds.getBuild(LokaliseSdk.this.context);
                    Locale appLocale = LokaliseSdk.this.context.getResources().getConfiguration().locale;
                    String lang = appLocale.getLanguage();
                    String country = appLocale.getCountry();
                    // Example: language en with country GB gives en_GB; an empty country gives
                    // just en.
                    if (!StringUtils.isEmpty(country)) {
                        appLang = lang + "_" + country;
                    } else {
                        appLang = lang;
                    }
                    // Uses the device locale recorded before any override, so it can differ from
                    // App-Language after setting a language.
                    String deviceLang = defaultLanguage;
                    String deviceLocale = !StringUtils.isEmpty(LokaliseSdk.defaultCountry) ? deviceLang + "_" + defaultCountry : deviceLang;
                    headers.put("X-Lokalise-Api-Key", apiKey);
                    headers.put("X-Lokalise-Project-Id", projectId);
                    // Stored bundle id, which checkBuildChanged resets to 0 when the build
                    // changes.
                    headers.put("X-Lokalise-Current-Bundle", String.valueOf(LokaliseSdk.this.prefs.bundleId.get()));
                    headers.put("X-Lokalise-Language", lang);
                    headers.put("X-Lokalise-Region", country);
                    headers.put("X-Lokalise-App-Language", appLang);
                    headers.put("X-Lokalise-Device-Language", deviceLocale);
                    // The SDK build number 145 is also repeated in the User-Agent below.
                    headers.put("X-Lokalise-SDK-Build", String.valueOf(145));
                    headers.put("X-Lokalise-App-Build", pkgName);
                    headers.put("X-Lokalise-UID", LokaliseSdk.this.uid);
                    if (LokaliseSdk.prerelease) {
                        headers.put("X-Lokalise-Prerelease", "1");
                    }
                    headers.put("User-Agent",
                            "Lokalise SDK; 145; Android; " + LokaliseSdk.this.context.getPackageName() + "; " + pkgName + "; "
                            + appLocale.toString() + "; " + Build.MODEL + " (" + Build.DEVICE + "); " + Build.VERSION.RELEASE
                            + " (" + Build.VERSION.SDK_INT + ");");
                    return headers;
                }
            });
        }
    }

    private void restoreSavedLocale() {
        applyStoredLocale(this.context);
    }

    private void applyStoredLocale(Context context) {
        String customLangCode = this.prefs.langOverride.get();
        String customLocale = this.prefs.langOverrideCountry.get();
        if (!StringUtils.isEmpty(customLangCode)) {
            saveAndApplyLocale(context, customLangCode, customLocale);
        }
    }

    private void applyLocale(Context context, String customLangCode, String customLocale) {
        // Does nothing for a null context or an empty code; customLocale becomes the country and
        // must not be null, because the Locale constructor rejects null.
        if (context != null && customLangCode != null && !StringUtils.isEmpty(customLangCode)) {
            Locale appLocale = new Locale(customLangCode, customLocale);
            // Records the device locale first if it has not been recorded, before setDefault
            // replaces it.
            loadDefaultLocale();
            // Changes the default locale for the whole process, which includes String.format calls
            // made without an explicit locale.
            Locale.setDefault(appLocale);
            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            DisplayMetrics resMetrics = res.getDisplayMetrics();
            // setLocale needs API 17, so older versions write the field; both then update the
            // context's own Resources.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The field is set on the live Configuration object and then pushed into this
                // context's Resources.
                config.locale = appLocale;
                res.updateConfiguration(config, resMetrics);
                return;
            }
            config.setLocale(appLocale);
            res.updateConfiguration(config, resMetrics);
        }
    }

    /**
     * Saves the override first, then applies it to the given context and to its application
     * context so both Resources objects use the locale; during a restore this writes the saved
     * values back unchanged.
     */
    private void saveAndApplyLocale(Context context, String customLangCode, String customLocale) {
        if (!StringUtils.isEmpty(customLangCode)) {
            this.prefs.langOverride.putString(customLangCode);
            this.prefs.langOverrideCountry.putString(customLocale);
            if (context != null) {
                applyLocale(context, customLangCode, customLocale);
            }
            if (context.getApplicationContext() != null) {
                applyLocale(context.getApplicationContext(), customLangCode, customLocale);
            }
        }
    }

    public static void setPrerelease(boolean isPrerelease) {
        prerelease = isPrerelease;
    }

    public static void setReady(boolean flag) {
        ready = flag;
    }

    /**
     * Only the first call records anything, and later calls keep those values even after
     * Locale.setDefault has changed the default.
     */
    private void loadDefaultLocale() {
        if (defaultLocale == null) {
            defaultLocale = Locale.getDefault();
            if (defaultLocale != null) {
                defaultLanguage = defaultLocale.getLanguage();
                defaultCountry = defaultLocale.getCountry();
            }
        }
    }

    private static List<Object> pendingCallbacks = new ArrayList<>();

    /**
     * Throws SdkNotInitializedException if no instance has been created yet.
     */
    public static void refreshTranslations() {
        getInstance().fetchTranslations();
    }

    private void fetchTranslations() {
        // Skips the update on a build mismatch, logs and stops if the key or project id is null or
        // blank, and otherwise queues the project update request on the shared network client.
        if (!hasBundleMismatch()) {
            if (this.apiKey == null || this.apiKey.trim().isEmpty()) {
                Log.w("LokaliseSDK", "API key is empty! Aborting update.");
            } else if (this.projectId == null || this.projectId.trim().isEmpty()) {
                Log.w("LokaliseSDK", "Project id is empty! Aborting update.");
            } else {
                NetworkClient.getInstance().enqueue(ProjectConfig.updateRequest, new ResponseCallback<ProjectConfig.ProjectUpdate>() {
                    @Override
                    public void onResponse(SdkRequest request, SdkResponse<ProjectConfig.ProjectUpdate> response) {
                        super.onResponse(request, response);
                        try {
                            ProjectConfig.ProjectUpdate.ProjectUpdateData updateData = response.body().data;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the store with the SDK's current context on first use.
     */
    public TranslationDatabase getTranslationStore() {
        return getOrCreateStore(this.context);
    }

    /**
     * The context is used only on the first call; later calls return the existing store whatever
     * context is passed.
     */
    public TranslationDatabase getOrCreateStore(Context context) {
        if (this.store == null) {
            this.store = new TranslationDatabase(context);
        }
        return this.store;
    }

    /**
     * True only when auto update is on and both values are non-empty and differ. Example: code
     * name "a" with installed build "b" gives true, while an empty installed build gives false.
     */
    public boolean hasBundleMismatch() {
        if (autoUpdateEnabled) {
            String codeName = AppBuildProvider.getCodeName(this.context);
            String installedBuild = AppBuildProvider.getInstalledBuild(this.context);
            if (!StringUtils.isEmpty(codeName) && !StringUtils.isEmpty(installedBuild)) {
                return !codeName.equals(installedBuild);
            }
        }
        return false;
    }

    /**
     * Applies the saved override to the incoming context, then keeps its application context and
     * points the translation store at it, creating the store if needed.
     */
    public void attachContext(Context context) {
        applyStoredLocale(context);
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        this.context = context;
        getTranslationStore().updateContext(this.context);
    }
}
