/*
 * Drives the login, connection and settings screens through Robolectric, with AppTest's
 * tracking-server replacement in place of the backend. Each test checks texts and enabled states,
 * the intents a screen starts, and what ends up in the Room DAOs and preferences. It polls with
 * waitUntil wherever a result comes back through Rx's io threads and the main looper. The helpers
 * store and read users through the same DAO the screens use.
 */
package com.lanmenia.mapontracker.activities

import android.Manifest
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.lanmenia.mapontracker.AppTest
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.week.Week
import com.lanmenia.mapontracker.services.GpsLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /**
     * Runs the main looper's pending tasks, where the effects of text changes and clicks are
     * posted.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    private fun storedUsers() = io { app.userComponent.userDao().users().blockingGet() }

    private fun storeUser() = io {
        // Monday, Wednesday and Friday selected, 08:05 to 17:30. The settings test reads these
        // values back as its starting state.
        app.userComponent.userDao().user(User("key-1", false, Week(true, false, true, false, true, false, false), Day(8, 5, 17, 30), false))
    }

    @Test
    fun loginScreen() {
        var server = trackingServer()
        // back from the website (or any other app): the screen still answers
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop().restart().start().resume().get()
        val email = screen.findViewById<TextView>(R.id.emailInput)
        val password = screen.findViewById<TextView>(R.id.passwordInput)
        val login = screen.findViewById<Button>(R.id.loginButton)
        assertEquals("Log in to GPS Tracker with the account that Lanmenia gave you.", screen.findViewById<TextView>(R.id.descriptionText).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.partnerText).visibility)
        screen.findViewById<View>(R.id.openWebsiteText).performClick()
        idle()
        val web = shadowOf(screen).nextStartedActivity
        // The website link opens through a plain ACTION_VIEW intent, which the shadow records
        // instead of launching.
        assertEquals(Intent.ACTION_VIEW to "https://fleet.example", web.action to web.dataString)

        email.text = EMAIL
        password.text = ""
        idle()
        // An empty password keeps the button disabled even when an email is filled in. Any
        // non-empty password enables it, checked after idling each text change.
        assertFalse(login.isEnabled)
        password.text = "wrong"
        idle()
        assertTrue(login.isEnabled)
        // the server can't be reached once: the screen says so and the next tap still asks it
        server.stop()
        login.performClick()
        val emailLayout = screen.findViewById<TextInputLayout>(R.id.emailLayout)
        waitUntil { emailLayout.error != null }
        // The error is cleared so that the next waitUntil can only pass on a new error raised by
        // the second tap.
        emailLayout.error = null
        // trackingServer only sets tracker.url for clients made later, so the new server reuses
        // the old port to keep the URL the app already holds valid.
        server = trackingServer(java.net.URI(server.url()).port)
        login.performClick()
        waitUntil { emailLayout.error != null }
        // The wrong password puts the same message on both fields and starts no next screen.
        assertEquals("Invalid data", emailLayout.error)
        assertEquals("Invalid data", screen.findViewById<TextInputLayout>(R.id.passwordLayout).error)
        assertNull(shadowOf(screen).nextStartedActivity)

        password.text = PASSWORD
        login.performClick()
        var next: Intent? = null
        waitUntil { next = shadowOf(screen).nextStartedActivity; next != null }
        assertEquals(ConnectionActivity::class.java.name, next!!.component!!.className)
        val user = storedUsers().single()
        // The new login stores a user with every day selected and the whole day, 00:00 to 23:59.
        assertEquals(Week(true, true, true, true, true, true, true) to Day(0, 0, 23, 59), user.week to user.day)
        assertTrue(user.key.isNotEmpty())
        // The server must hold exactly one device, registered under the logged-in email.
        assertEquals(EMAIL, server.devices.single()["email"].asString)
    }

    @Test
    fun connectionScreen() {
        storeUser()
        // A stored location lets the logout step show that locations are deleted too.
        io { app.locationComponent.localLocationDao().insert(MaponLocation(1.0, 2.0, 3f, 0f, 0f, 0.0, 10)) }
        val prefs = app.trackerPreferencesComponent.trackerPreferences()
        val controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
        val screen = controller.get()
        val start = screen.findViewById<Button>(R.id.bStartTracking)
        val stop = screen.findViewById<Button>(R.id.bStopTracking)
        // Before tracking only Start is enabled. Writing the preferences while the screen stays
        // open flips the buttons and the status texts.
        assertTrue(start.isEnabled && !stop.isEnabled)
        assertEquals("Disconnected", screen.findViewById<TextView>(R.id.connectionTextStatus).text)
        prefs.setTrackingRunning(true)
        prefs.isGpsEnabled = true
        assertTrue(!start.isEnabled && stop.isEnabled)
        assertEquals("Available", screen.findViewById<TextView>(R.id.connectionTextStatus).text)
        assertEquals("Available", screen.findViewById<TextView>(R.id.gpsTextStatus).text)
        assertEquals("GPS is good and your data will be precise", screen.findViewById<TextView>(R.id.connectionDescription).text)

        // denied: the snackbar's Settings opens the app's details page
        screen.onRequestPermissionsResult(ConnectionActivity.LOCATION_REQUEST_CODE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The snackbar is added as the root layout's last child, so it is taken from there and its
        // Settings button is clicked.
        val snackbar = screen.findViewById<ViewGroup>(R.id.rootLayout).let { it.getChildAt(it.childCount - 1) as ViewGroup }
        snackbar.touchables.single { it is Button && it.text == "Settings" }.performClick()
        val details = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.lanmenia.mapontracker", details.action to details.dataString)

        // granted: Start and Stop send the service their actions
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Tracking is set off so that Start is enabled again for the path where permission is
        // granted.
        prefs.setTrackingRunning(false)
        start.performClick()
        idle()
        // Start asks for fine location, and only the granted result starts the service with the
        // start action.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        screen.onRequestPermissionsResult(ConnectionActivity.LOCATION_REQUEST_CODE, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("action_start_gps_service", shadowOf(app).nextStartedService.getStringExtra("action_service_extra"))
        prefs.setTrackingRunning(true)
        stop.performClick()
        idle()
        val stopIntent = shadowOf(app).nextStartedService
        // Stop reaches GpsLocationService through an explicit component and carries the stop
        // action.
        assertEquals(GpsLocationService::class.java.name to "action_stop_gps_service", stopIntent.component!!.className to stopIntent.getStringExtra("action_service_extra"))

        // background and back store their events
        val events = app.eventComponent.localAppEventDao()
        controller.pause()
        waitUntil { io { events.getEvents().blockingGet() }.any { it.event == "app-background" } }
        controller.resume()
        // Pausing stores app-background. Resuming stores a second app-foreground event, the first
        // one having come with setup, so the count reaches 2.
        waitUntil { io { events.getEvents().blockingGet() }.count { it.event == "app-foreground" } == 2 }

        shadowOf(screen).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Recording an activity makes these preferences non-empty, so finding them empty
        // afterwards shows that logout cleared them.
        app.activityRecognitionPreferenceComponent.activityRecognitionPreferences().record(3)
        shadowOf(screen).clickMenuItem(R.id.action_logout)
        // Logout sends the stop action. The test then waits for the login screen and checks that
        // users, locations and both preference stores are empty.
        assertEquals("action_stop_gps_service", shadowOf(app).nextStartedService.getStringExtra("action_service_extra"))
        waitUntil { shadowOf(screen).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertTrue(storedUsers().isEmpty() && io { app.locationComponent.localLocationDao().locations().blockingGet() }.isEmpty())
        assertTrue(prefs.preferences.all.isEmpty())
        assertTrue(app.activityRecognitionPreferenceComponent.activityRecognitionPreferences().sharedPreferences().all.isEmpty())
    }

    @Test
    fun settingsScreen() {
        // With no stored user the screen finishes itself and toasts the failure.
        assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().let { waitUntil { it.isFinishing }; it.isFinishing })
        assertEquals("Failed to retrieve settings", ShadowToast.getTextOfLatestToast())

        storeUser()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val from = screen.findViewById<TextView>(R.id.tvFrom)
        waitUntil { from.text.isNotEmpty() }
        // The hour and the minute are each shown with two digits.
        assertEquals("08:05" to "17:30", from.text.toString() to screen.findViewById<TextView>(R.id.tvTo).text.toString())
        val days = listOf(R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday)
            .map { screen.findViewById<TextView>(it) }
        assertEquals(listOf(true, false, true, false, true, false, false), days.map { it.isSelected })

        // Each click toggles a day: Monday goes from selected to not selected, and Tuesday the
        // other way.
        days[0].performClick()
        days[1].performClick()
        idle()
        assertEquals(listOf(false, true), days.take(2).map { it.isSelected })
        // The From row opens a TimePickerDialog. Setting 6:45 and pressing OK writes 06:45 back to
        // the row.
        screen.findViewById<View>(R.id.rlFrom).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 45) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("06:45", from.text.toString())

        // Save stores the edited week and From time, keeps To at 17:30, shows a toast and finishes
        // the screen.
        shadowOf(screen).clickMenuItem(R.id.action_save)
        waitUntil { screen.isFinishing }
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        val saved = storedUsers().single()
        assertEquals(Week(false, true, true, false, true, false, false) to Day(6, 45, 17, 30), saved.week to saved.day)

        // A new screen reads the saved time back from the DAO, and the home button finishes it.
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitUntil { reopened.findViewById<TextView>(R.id.tvFrom).text.isNotEmpty() }
        assertEquals("06:45", reopened.findViewById<TextView>(R.id.tvFrom).text.toString())
        shadowOf(reopened).clickMenuItem(android.R.id.home)
        assertTrue(reopened.isFinishing)
    }
}
