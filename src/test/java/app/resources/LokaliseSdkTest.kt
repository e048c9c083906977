/*
 * Checks the translation SDK against an OtaServer replacement and against rows written straight
 * into TranslationDatabase. One test reads the headers of the refresh request and the project
 * update that follows it. Another reads a login screen and Resources lookups whose texts come from
 * stored rows ranked by locale. The last restarts the SDK to see a changed build version empty the
 * store once, and a stored language override set the default locale. AppTest drops the SDK's
 * singletons after each test, and restartSdk drops one within a test.
 */
package app.resources

import app.api.ProjectConfig
import app.callback.ResponseCallback
import app.http.NetworkClient
import app.localization.SettingsStore
import app.localization.TranslationDatabase
import app.network.SdkRequest
import app.network.SdkResponse
import com.lanmenia.mapontracker.AppTest
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.activities.LoginActivity
import kotlinx.android.synthetic.main.login_activity.emailLayout
import kotlinx.android.synthetic.main.login_activity.loginButton
import kotlinx.android.synthetic.main.login_activity.openWebsiteText
import kotlinx.android.synthetic.main.login_activity.passwordLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import server.OtaServer
import java.util.Locale

class LokaliseSdkTest : AppTest() {

    /**
     * INSERT OR IGNORE keeps an existing (key, type) row, so the SELECT finds one _id however
     * often a key is put. A second put for the same key, type and locale is expected to replace
     * the value, and the plural checks rely on this.
     */
    private fun put(key: String, type: Int, locale: String, value: String) {
        TranslationDatabase.database.execSQL("INSERT OR IGNORE INTO keys (`key`, type) VALUES (?, ?)", arrayOf<Any>(key, type))
        TranslationDatabase.database.execSQL("INSERT OR REPLACE INTO translations (key_id, value, locale) SELECT _id, ?, ? FROM keys WHERE `key` = ? AND type = ?",
            arrayOf<Any>(value, locale, key, type))
    }

    /** A new process: the SDK made anew, as Application.onCreate makes it. */
    private fun restartSdk(): LokaliseSdk {
        // Clearing the private static instance by reflection makes getOrCreate build a new SDK, so
        // its start-up steps run again.
        LokaliseSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return LokaliseSdk.getOrCreate(app)
    }

    @Test
    fun refreshSendsTheSdkHeadersOnlyWithKeyAndProject() {
        val ota = OtaServer(0).apply { addProject("proj-1", "key-2", 5) }
        try {
            System.setProperty("lokalise.ota.url", ota.url())
            // This init has an empty API key, and the refresh after it is expected to send
            // nothing, since the server later holds a single request.
            val sdk = LokaliseSdk.init("", "proj-1", app)
            LokaliseSdk.refreshTranslations()
            // The second init returns the same instance and takes the key, so only the refresh
            // after it reaches the server.
            assertSame(sdk, LokaliseSdk.init("key-2", "proj-1", app))
            LokaliseSdk.refreshTranslations()
            waitUntil { ota.requests.isNotEmpty() }

            val headers = ota.requests.single()
            assertEquals("key-2", headers["x-lokalise-api-key"])
            assertEquals("proj-1", headers["x-lokalise-project-id"])
            // Every expected header value is fixed by the test setup: the en_US locale, bundle 0,
            // SDK build 145 and app build 208.
            assertEquals("0", headers["x-lokalise-current-bundle"])
            assertEquals("en", headers["x-lokalise-language"])
            assertEquals("US", headers["x-lokalise-region"])
            assertEquals("en_US", headers["x-lokalise-app-language"])
            assertEquals("en_US", headers["x-lokalise-device-language"])
            assertEquals("145", headers["x-lokalise-sdk-build"])
            assertEquals("208", headers["x-lokalise-app-build"])
            assertTrue(headers["x-lokalise-uid"]!!.isNotEmpty())
            assertTrue(headers["user-agent"]!!.startsWith("Lokalise SDK; 145; Android; com.lanmenia.mapontracker; 208; en_US; "))

            var update: ProjectConfig.ProjectUpdate? = null
            NetworkClient.getInstance().enqueue(ProjectConfig.updateRequest, object : ResponseCallback<ProjectConfig.ProjectUpdate>() {
                override fun onResponse(request: SdkRequest, response: SdkResponse<ProjectConfig.ProjectUpdate>) {
                    update = response.body()
                }
            })
            waitUntil { update != null }
            // The update request reads back bundle id 5, the number passed to addProject.
            assertEquals(5L, update!!.data.bundleId)
        } finally {
            ota.stop()
        }
    }

    @Test
    fun screenTextsComeFromStoredRowsRankedByLocale() {
        // German is the default language while the device stays en_US. Keys with no stored row
        // keep the bundled English text: Password, Open website and Settings.
        SettingsStore(app).defaultLang.putString("de")
        put("log_in", 0, "de", "Anmelden")
        put("email", 0, "de", "E-Mail")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(listOf("Anmelden", "E-Mail", "Password", "Open website"), listOf(screen.loginButton.text,
            screen.emailLayout.hint, screen.passwordLayout.hint, screen.openWebsiteText.text).map { it.toString() })
        val resources = screen.resources
        assertEquals("Settings", resources.getString(R.string.settings))

        put("ok", 0, "de", "Gut")
        // Ranking for "ok": a de row alone gives Gut, a later en row outranks de, and an en-us row
        // outranks en. The closest match to en_US therefore wins.
        assertEquals("Gut", resources.getString(R.string.ok))
        put("ok", 0, "en", "Okay")
        assertEquals("Okay", resources.getString(R.string.ok))
        put("ok", 0, "en-us", "Okey-dokey")
        assertEquals("Okey-dokey", resources.getString(R.string.ok))

        // Type 1 rows hold a JSON array for getStringArray. Type 2 rows hold a JSON object keyed
        // by plural category.
        put("ok", 1, "en", "[\"first\",\"second\"]")
        assertEquals(listOf("first", "second"), resources.getStringArray(R.string.ok).toList())

        // The SDK's own resource id constants are expected to equal the app's generated R values.
        assertEquals(AppResourceIds.pluralCategory, R.plurals.plural_category)
        assertEquals(listOf(ResourceIds.resourceIdFirst, ResourceIds.resourceIdSecond), listOf(R.id.action_logout, R.id.action_save))
        put("plural_category", 2, "en", "{\"one\":\"one trip\",\"other\":\"many trips\"}")
        assertEquals("one trip", resources.getQuantityString(R.plurals.plural_category, 1))
        assertEquals("many trips", resources.getQuantityString(R.plurals.plural_category, 4))
        // With no "one" entry, quantity 1 falls back to "other"; the "few" entry is not used for
        // 1.
        put("plural_category", 2, "en", "{\"few\":\"some trips\",\"other\":\"many trips\"}")
        assertEquals("many trips", resources.getQuantityString(R.plurals.plural_category, 1))
    }

    @Test
    fun newBuildEmptiesTranslationsOnceAndLanguageOverrideAppliesAtStart() {
        put("ok", 0, "en", "Okay")
        // 207 differs from the app build 208 seen in the headers, so the restart below empties the
        // translations.
        SettingsStore(app).buildVersion.putString("207")
        restartSdk()
        // A second restart must not empty the store again. A row put after the first restart
        // survives the next one.
        assertEquals(null, restartSdk().translationStore.lookup("ok", 0))
        put("ok", 0, "en", "Okay")
        assertEquals("Okay", restartSdk().translationStore.lookup("ok", 0).text.toString())

        val settings = SettingsStore(app)
        // The override is read at start, so it only shows after the restart below. That restart
        // sets the default locale to de_AT, and framework strings follow it.
        settings.langOverride.putString("de")
        settings.langOverrideCountry.putString("AT")
        try {
            restartSdk()
            assertEquals(Locale("de", "AT"), Locale.getDefault())
            assertEquals("Abbrechen", app.getString(android.R.string.cancel))
        } finally {
            // The default locale is process-wide, so en_US is restored for the tests that follow.
            Locale.setDefault(Locale.US)
        }
    }
}
