/*
 * Checks what launch does, namely the stored app-start event and StartActivity's choice of the
 * next screen. It also checks how the user, location and event DAOs and the tracking preferences
 * store and report data. Blocking DAO calls go through io, and work that comes back through the
 * main looper is awaited with waitUntil.
 */
package com.lanmenia.mapontracker

import android.content.Intent
import com.lanmenia.mapontracker.activities.ConnectionActivity
import com.lanmenia.mapontracker.activities.LoginActivity
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.week.Week
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.lifecycle.asLiveData
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class AppStartTest : AppTest() {

    /**
     * Users made here are compared with stored users by equality, so two calls with the same key
     * must give equal users.
     */
    private fun user(key: String) = User(key, false, Week(true, false, true, false, true, false, true), Day(7, 5, 18, 30), true)

    @Test
    fun startStoresAppStartEventInWholeSeconds() {
        val dao = app.eventComponent.localAppEventDao()
        var events = emptyList<com.lanmenia.mapontracker.room.app_event.LocalAppEvent>()
        // The app-start event may be written after launch returns, so the query is repeated until
        // a row shows up.
        waitUntil { events = io { dao.getEvents().blockingGet() }; events.isNotEmpty() }
        assertEquals("app-start", events[0].event)
        assertEquals("ON_APP_START", events[0].action)
        val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        // The timestamp must be in seconds and fall within the last 60 s. A millisecond value
        // would be about 1000 times larger and fail the check.
        assertTrue(events[0].ts in now - 60..now)
    }

    private fun startedActivity(): Intent {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        var next: Intent? = null
        // The next screen may start after asynchronous work, so the shadow is polled.
        // nextStartedActivity consumes each intent, so each call reads from a new StartActivity.
        waitUntil { next = shadowOf(start.get()).nextStartedActivity; next != null }
        return next!!
    }

    @Test
    fun startActivityOpensLoginWithoutUserAndConnectionWithOne() {
        val login = startedActivity()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)

        // Once a user is stored, a new StartActivity opens the connection screen instead of login.
        io { app.userComponent.userDao().user(user("k1")) }
        val connection = startedActivity()
        assertEquals(ConnectionActivity::class.java.name, connection.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, connection.flags)
    }

    @Test
    fun userDaoRoundTripsAndFlowFollowsChanges() {
        val dao = app.userComponent.userDao()
        val seen = mutableListOf<List<User>>()
        val live = dao.usersFlow().asLiveData()
        // asLiveData collects the Flow only while the LiveData is observed. Waiting for the first,
        // empty, emission means each later change shows up as a new last value.
        live.observeForever { seen.add(it) }
        waitUntil { seen.isNotEmpty() }

        io { dao.user(user("k1")) }
        assertEquals(listOf(user("k1")), io { dao.users().blockingGet() })
        waitUntil { seen.last() == listOf(user("k1")) }

        // apply changes the nested day and week of a fresh user before the update, so both must
        // round-trip through the DAO.
        val changed = user("k1").apply { day.toHour = 20; week.monday = false }
        io { dao.updateUser(changed) }
        assertEquals(listOf(changed), io { dao.users().blockingGet() })
        waitUntil { seen.last() == listOf(changed) }

        io { dao.deleteAll() }
        assertEquals(emptyList<User>(), io { dao.users().blockingGet() })
    }

    @Test
    fun locationsRoundTrip() {
        val dao = app.locationComponent.localLocationDao()
        io { dao.insert(MaponLocation(56.9, 24.1, 5f, 3f, 90f, 12.0, 1000)) }
        io { dao.insert(MaponLocation(57.0, 24.2, 6f, 4f, 80f, 13.0, 1005)) }
        val stored = io { dao.locations().blockingGet() }
        assertEquals(listOf(56.9, 57.0), stored.map { it.lat })
        assertEquals(listOf(1000L, 1005L), stored.map { it.timestamp })

        // Deleting the first stored row leaves the second one with its generated id unchanged.
        io { dao.deleteThese(stored.subList(0, 1)) }
        assertEquals(listOf(stored[1]), io { dao.locations().blockingGet() })
        assertEquals(stored[1].id, io { dao.locations().blockingGet() }[0].id)
    }

    @Test
    fun trackingPrefsChangesReachListenerUnderTheScreenKeys() {
        val prefs = app.trackerPreferencesComponent.trackerPreferences()
        val keys = mutableListOf<String?>()
        prefs.preferences.registerOnSharedPreferenceChangeListener { _, key -> keys.add(key) }
        prefs.setTrackingRunning(true)
        prefs.isGpsEnabled = true
        // Each setter writes its own key once, in call order, and listeners receive the keys
        // exactly as written here.
        assertEquals(listOf("mapon.tracker.is.tracking", "mapon.tacker.is.gps"), keys)
        assertTrue(prefs.isTracking && prefs.isGpsEnabled())
    }
}
