package com.lanmenia.mapontracker

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.http.HttpRequestController
import app.http.NetworkClient
import app.resources.LokaliseSdk
import com.firebase.jobdispatcher.GooglePlayDriver
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.TrackingServer

/**
 * Robolectric keeps static fields from test to test, while each test has a new Application: the
 * SDK's process-wide singletons are dropped after each test, as a new process would have none.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication() as Application
    private val servers = mutableListOf<TrackingServer>()

    /**
     * A tracking-server replacement with one account, which the app's clients made from now on use.
     */
    fun trackingServer(port: Int = 0): TrackingServer = TrackingServer(port, mapOf(EMAIL to PASSWORD)).also {
        servers.add(it)
        System.setProperty("tracker.url", it.url())
    }

    @After
    fun dropProcessState() {
        servers.forEach { it.stop() }
        for ((type, field) in listOf(LokaliseSdk::class.java to "instance", LokaliseSdk::class.java to "defaultLocale",
                NetworkClient::class.java to "instance", HttpRequestController::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        GooglePlayDriver.scheduled.clear()
        GooglePlayDriver.finished.clear()
    }

    companion object {
        const val EMAIL = "driver@example.com"
        const val PASSWORD = "secret"

        /**
         * Runs the main looper until the condition holds, for work that goes through Rx's io
         * threads and back.
         */
        fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }

        /** Runs a blocking DAO call off the main thread, where Room allows it. */
        fun <T> io(block: () -> T): T = io.reactivex.Single.fromCallable(block)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet()
    }
}
