/*
 * Runs GpsLocationService, SyncJobService and ActivityRecognitionService against the Room DAOs and
 * the tracking-server replacement. Fixes are fed in through the shadow LocationManager. What the
 * services keep, upload and record as events is then read back from the DAOs and the server. The
 * computation scheduler is replaced by a TestScheduler, so timed work only runs when a test
 * advances it, and holdingRequest pauses the server mid-request to show that rows written during
 * an upload stay for the next one. Jobs are read from GooglePlayDriver's scheduled and finished
 * maps, which AppTest clears after each test.
 */
package com.lanmenia.mapontracker.services

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.lanmenia.mapontracker.AppTest
import com.lanmenia.mapontracker.room.app_event.LocalAppEvent
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.week.Week
import com.lanmenia.mapontracker.utils.md5
import mapon.network.AuthorizationClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import server.TrackingServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TrackingTest : AppTest() {
    /**
     * Set as the computation scheduler before any service is built, so Rx timers fire only when
     * advanceTimeBy is called.
     */
    private val clock = TestScheduler()
    private val locations get() = app.locationComponent.localLocationDao()
    private val events get() = app.eventComponent.localAppEventDao()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private fun storedLocations() = io { locations.locations().blockingGet() }
    private fun storedEvents() = io { events.getEvents().blockingGet() }.map { it.event }

    @Before
    fun userAndPermission() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each test starts with location permission granted and a user stored for the whole week
        // and the whole day, so no fix falls outside the schedule unless a test changes the user.
        storeUser()
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun storeUser(allWeek: Boolean = true, key: String = "") = io {
        // Deleting first leaves exactly one stored user for the service to read.
        app.userComponent.userDao().deleteAll()
        app.userComponent.userDao().user(User(key, false, Week(allWeek, allWeek, allWeek, allWeek, allWeek, allWeek, allWeek), Day(0, 0, 23, 59), false))
    }

    /** A user logged in at the tracking-server replacement. */
    private fun storeLoggedInUser() = storeUser(key = AuthorizationClient().login(EMAIL, PASSWORD.md5()).blockingFirst().key!!)

    /** The service as the connection screen starts it, once it has read the stored user. */
    private fun startService(): ServiceController<GpsLocationService> {
        val controller = Robolectric.buildService(GpsLocationService::class.java,
            Intent().putExtra("action_service_extra", "action_start_gps_service")).create().startCommand(0, 1)
        // Waiting for the private userWeek field means fixes are delivered only after the service
        // has read the stored user.
        val userWeek = GpsLocationService::class.java.getDeclaredField("userWeek").apply { isAccessible = true }
        waitUntil { userWeek.get(controller.get()) != null }
        return controller
    }

    /**
     * Counts the fixes made in this test, so each new fix gets a later time.
     */
    private var fixes = 0

    /** Fixes 10 s apart, as the platform would deliver them at the requested interval. */
    private fun fix(accuracy: Float = 10f, mock: Boolean = false) = Location(LocationManager.GPS_PROVIDER).apply {
        // Both clocks step 10 s per fix: fixes is read for time and then incremented while setting
        // elapsedRealtimeNanos. For example, the third fix (fixes = 2) is 20 s ahead on both
        // clocks.
        latitude = 56.95; longitude = 24.1; this.accuracy = accuracy; time = System.currentTimeMillis() + 10_000L * fixes
        elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() + 10_000_000_000L * fixes++; isMock = mock
    }

    private fun deliver(location: Location) = shadowOf(locationManager).simulateLocation(location)

    /** Runs [block] while the server holds back the app's first request until [meanwhile] has run. */
    private fun <T> holdingRequest(server: TrackingServer, meanwhile: () -> Unit, block: () -> T): T {
        val held = CountDownLatch(1)
        // The holder thread takes the server's monitor and then waits up to 20 s for any thread
        // blocked in TrackingServer code, which is taken as the app's request waiting on that
        // monitor. meanwhile runs before the monitor is released, so its writes land while the
        // request is held.
        val holder = thread(isDaemon = true) {
            synchronized(server) {
                held.countDown()
                val end = System.currentTimeMillis() + 20_000
                while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keys.none { t ->
                        t.state == Thread.State.BLOCKED && t.stackTrace.any { it.className == TrackingServer::class.java.name } }) Thread.sleep(10)
                meanwhile()
            }
        }
        // Waiting on the latch makes sure the monitor is held before block sends anything. Joining
        // after block means meanwhile has finished when the result is returned.
        held.await()
        return block().also { holder.join() }
    }

    @Test
    fun startShowsStateInForegroundNotificationAndStoresStartEvents() {
        val service = startService().get()
        // The service is in the foreground with notification 777, showing GPS and network both off
        // in red. After the start events, the same id shows GPS on in orange.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(777, shadowOf(service).lastForegroundNotificationId)
        assertEquals("maponMobileTrackerChannel", notification.channelId)
        assertEquals("GPS: off, network: off", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ContextCompat.getColor(app, android.R.color.holo_red_dark), notification.color)
        waitUntil { storedEvents().contains("start") && storedEvents().any { it.startsWith("location-mode-") } }
        assertTrue(app.trackerPreferencesComponent.trackerPreferences().isTracking)
        val updated = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(777)
        assertEquals("GPS: on, network: off", updated.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ContextCompat.getColor(app, android.R.color.holo_orange_light), updated.color)
    }

    @Test
    fun goodFixesAreStoredUploadedInBatchesOf100AndDeleted() {
        val server = trackingServer()
        storeLoggedInUser()
        startService()
        // a fix that comes while the last upload is on its way goes with the next one, not twice
        deliver(fix())
        deliver(fix())
        // Waiting for an upload while at most one row is left lets the second fix arrive while the
        // first upload may still be under way. The sleep and idle let that work settle before the
        // third fix.
        waitUntil { server.locations.isNotEmpty() && storedLocations().size <= 1 }
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        deliver(fix())
        waitUntil { server.locations.size >= 3 && storedLocations().isEmpty() }
        // Three distinct timestamps, and exactly three rows on the server, show that no fix was
        // sent twice.
        assertEquals(3, server.locations.map { it["timestamp"].asLong }.distinct().size)
        assertEquals(3, server.locations.size)
        assertEquals(56.95, server.locations[0]["lat"].asDouble, 0.0)

        // 120 rows with timestamps 0 to 119, plus one new fix, make 121. One upload takes the 100
        // oldest, 0 to 99, in order, bringing the server to 103 and leaving 21 rows.
        io { repeat(120) { locations.insert(MaponLocation(1.0, 2.0, 5f, 0f, 0f, 0.0, it.toLong())) } }
        deliver(fix())
        waitUntil { server.locations.size == 103 }
        assertEquals((0L until 100L).toList(), server.locations.drop(3).map { it["timestamp"].asLong })
        waitUntil { storedLocations().size == 21 }
    }

    @Test
    fun badMockAndOutOfScheduleFixesAreNotStored() {
        val service = startService().get()
        repeat(5) { deliver(fix(accuracy = 100f)) }
        repeat(2) { deliver(fix(mock = true)) }
        waitUntil { storedEvents().contains("mock-on") }
        // Five inaccurate fixes give one location-accuracy-bad event, and two mock fixes give one
        // mock-on event.
        assertEquals(1, storedEvents().count { it == "location-accuracy-bad" })
        assertEquals(1, storedEvents().count { it == "mock-on" })

        // A week with no day selected puts every fix outside the schedule. The service's userWeek
        // is polled until it has picked up the update.
        io { app.userComponent.userDao().updateUser(User("", false, Week(false, false, false, false, false, false, false), Day(0, 0, 23, 59), false)) }
        val week = GpsLocationService::class.java.getDeclaredField("userWeek").apply { isAccessible = true }
        waitUntil { (week.get(service) as Week).monday == false }
        deliver(fix())
        Thread.sleep(300)
        assertTrue(storedLocations().isEmpty())

        // logged out while tracking: no user is stored, and the service goes on
        val crashes = mutableListOf<Throwable>()
        // Exceptions thrown while this thread runs the main looper go to this handler, so a crash
        // on the now-empty user list would be collected here.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        io { app.userComponent.userDao().deleteAll() }
        val users = GpsLocationService::class.java.getDeclaredField("userLiveData").apply { isAccessible = true }
        // An empty list rather than null shows the service saw the deletion, and the crash list
        // must still be empty.
        waitUntil { (users.get(service) as LiveData<*>).value == emptyList<User>() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun unreachableServerKeepsFixesAndStoresOneEvent() {
        // Starting a server and stopping it at once leaves tracker.url pointing at a port nothing
        // answers.
        trackingServer().stop()
        startService()
        deliver(fix())
        deliver(fix())
        // Both fixes stay stored after the failed uploads. The 300 ms pause gives a second
        // unreachable event time to appear, yet only one may be stored.
        waitUntil { storedEvents().contains("api-server-unreachable") && storedLocations().size == 2 }
        Thread.sleep(300)
        assertEquals(1, storedEvents().count { it == "api-server-unreachable" })
    }

    @Test
    fun keyTheServerDidNotIssueKeepsFixesAndRecordsFailedRequest() {
        trackingServer()
        // The server is up but never issued this key, so requests fail. Both events are stored and
        // the fix is kept.
        storeUser(key = "not-issued")
        startService()
        deliver(fix())
        waitUntil { storedEvents().containsAll(listOf("api-req-fail", "api-server-reachable")) }
        assertEquals(1, storedLocations().size)
    }

    @Test
    fun gpsAndNetworkChangesAreStoredAndEventsUploadOnTheTick() {
        val server = trackingServer()
        storeLoggedInUser()
        startService()
        // Switching GPS off and on, and losing and regaining the network, each store an off event
        // and one more on event, so each on event is expected twice.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // The active network info is swapped before each callback, so each callback comes with
        // matching network info.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        // events are stored from several io threads, so only their counts are certain
        waitUntil { storedEvents().let { it.containsAll(listOf("gps-off", "network-off")) && it.count { e -> e == "network-on" } == 2 && it.count { e -> e == "gps-on" } == 2 } }
        // an event stored while the upload is on its way stays for the next one
        holdingRequest(server, { io { events.insert(LocalAppEvent(9, "battery-saver-on", "BATTERY_SAVER")) } }) {
            // advanceTimeBy runs the 5-minute tick on the calling thread, so it goes through io,
            // where the DAOs may be queried.
            io { clock.advanceTimeBy(5, TimeUnit.MINUTES) }
            waitUntil { server.events.isNotEmpty() && !storedEvents().contains("gps-off") }
        }
        // The held upload carries the events stored before it. The event stored while the upload
        // was held stays in the DAO.
        assertTrue(server.events.map { it["name"].asString }.containsAll(listOf("start", "gps-off", "gps-on", "network-off")))
        assertTrue(storedEvents().contains("battery-saver-on"))
    }

    @Test
    fun stopSchedulesSyncOnlyWithRowsLeftAndNextStartCancelsIt() {
        val controller = startService()
        waitUntil { storedEvents().contains("start") }
        // The stop command goes straight to the running service, and destroying it follows, as the
        // system does after stopSelf.
        controller.get().onStartCommand(Intent().putExtra("action_service_extra", "action_stop_gps_service"), 0, 2)
        // stopSelf: the system destroys the service right after
        controller.destroy()
        // Events from start and stop are still stored, so a sync_job for SyncJobService is
        // scheduled.
        waitUntil { GooglePlayDriver.scheduled.containsKey("sync_job") && storedEvents().contains("stop") }
        assertFalse(app.trackerPreferencesComponent.trackerPreferences().isTracking)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertEquals(null, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(777))
        assertEquals(SyncJobService::class.java.name, GooglePlayDriver.scheduled["sync_job"]!!.service)

        startService()
        // Starting the service again cancels the pending sync job.
        assertTrue(GooglePlayDriver.scheduled.isEmpty())

        val quiet = startService()
        var count = -1
        // count starts at -1, so the first pass never matches. Polling ends when two reads 300 ms
        // apart see the same event count, taken to mean the service has stopped writing its start
        // events.
        waitUntil { storedEvents().size.let { n -> (n == count).also { count = n; Thread.sleep(300) } } }
        io { events.deleteAll(); locations.deleteAll() }
        quiet.get().onStartCommand(Intent().putExtra("action_service_extra", "action_stop_gps_service"), 0, 2)
        Thread.sleep(500)
        // With no rows left, stopping the service schedules no job.
        assertTrue(GooglePlayDriver.scheduled.isEmpty())
    }

    /** One service, as the system keeps it for job after job. */
    private val syncService by lazy { Robolectric.buildService(SyncJobService::class.java, Intent(app, SyncJobService::class.java)).create() }

    /**
     * Schedules sync_job through the dispatcher, starts the shared service and waits for its entry
     * in finished. Removing the entry lets the next call wait for a new one. Returns the Boolean
     * the job finished with, which the test expects to be true when rows are left to retry.
     */
    private fun runSyncJob(): Boolean? {
        FirebaseJobDispatcher(GooglePlayDriver(app)).mustSchedule(FirebaseJobDispatcher(GooglePlayDriver(app)).newJobBuilder()
            .setService(SyncJobService::class.java).setTag("sync_job").build())
        syncService.startCommand(0, 1)
        waitUntil { GooglePlayDriver.finished.containsKey("sync_job") }
        return GooglePlayDriver.finished.remove("sync_job")
    }

    @Test
    fun syncJobUploadsWhatIsLeft() {
        // The launch events come first, and deleting them lets the first job find nothing to
        // upload and finish with false.
        waitUntil { storedEvents().isNotEmpty() }
        io { events.deleteAll() }
        assertEquals(false, runSyncJob())
        // the system stops a job: the next ones still run
        syncService.get().onStopJob(null)

        val down = trackingServer()
        storeLoggedInUser()
        // Rows are stored while the server is up and the user is logged in, and then the server is
        // stopped. The job therefore keeps all rows, finishes true and leaves sync_job scheduled.
        io { repeat(3) { locations.insert(MaponLocation(1.0, 2.0, 5f, 0f, 0f, 0.0, it.toLong())) }; events.insert(LocalAppEvent(7, "start", "Start action")) }
        down.stop()
        assertEquals(true, runSyncJob())
        assertEquals(3 to listOf("start"), storedLocations().size to storedEvents())
        assertTrue(GooglePlayDriver.scheduled.containsKey("sync_job"))

        // The new server on the old port needs a new login, because the stored key was issued by
        // the stopped server.
        val up = trackingServer(java.net.URI(down.url()).port)
        storeLoggedInUser()
        assertEquals(false, runSyncJob())
        // Locations are uploaded in ascending timestamp order. A clean run clears the rows and the
        // schedule.
        assertEquals(listOf(0L, 1L, 2L), up.locations.map { it["timestamp"].asLong })
        assertEquals(listOf("start"), up.events.map { it["name"].asString })
        assertTrue(storedLocations().isEmpty() && storedEvents().isEmpty())
        assertFalse(GooglePlayDriver.scheduled.containsKey("sync_job"))

        // an event stored while the events are on their way stays for the next job
        io { events.insert(LocalAppEvent(8, "gps-off", "GPS-OFF action")) }
        // gps-off is stored before the job, and gps-on is inserted while the upload is held. Only
        // gps-off is uploaded, after the earlier start, and gps-on stays stored.
        assertEquals(false, holdingRequest(up, { io { events.insert(LocalAppEvent(9, "gps-on", "GPS-ON action")) } }) { runSyncJob() })
        assertEquals(listOf("start", "gps-off"), up.events.map { it["name"].asString })
        assertEquals(listOf("gps-on"), storedEvents())
    }

    @Test
    fun activityRecognitionRecordsOnlyBelievableActivity() {
        val store = app.activityRecognitionPreferenceComponent.activityRecognitionPreferences().sharedPreferences()
        fun handle(confidence: Int) = Robolectric.buildIntentService(ActivityRecognitionService::class.java,
            Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivityTypes.ON_BICYCLE, confidence), DetectedActivityTypes.still(10)))))
            .create().handleIntent()
        // A cycling confidence of 74 is not recorded and 75 is, so 75 is the lowest confidence
        // that gets stored. The still entry stays at 10.
        handle(74)
        assertFalse(store.contains("activity_type"))
        handle(75)
        assertEquals(DetectedActivityTypes.ON_BICYCLE, store.getInt("activity_type", -1))
    }

    private object DetectedActivityTypes {
        const val ON_BICYCLE = 1
        fun still(confidence: Int) = DetectedActivity(3, confidence)
    }
}
