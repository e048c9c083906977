/*
 * Sets up the app's dependency graphs and start-up services, then records an app-start event in
 * the local database. Six Dagger components are built lazily, and `onCreate` injects the
 * application into each of them. It then takes the event DAO from the event component, initializes
 * Lokalise translations and plants a Timber tree. Only then does it store the start event. That
 * last step needs the DAO to be assigned and the tree to be planted first. Activities reach the
 * public components through the application instance.
 */
package com.lanmenia.mapontracker

import android.content.Context
import di.ActivityRecognitionPreferenceComponent
import di.ActivityRecognitionPreferenceModule
import di.DaggerActivityRecognitionPreferenceComponent
import di.DaggerTrackerPreferencesComponent
import di.TrackerPreferencesComponent
import di.TrackerPreferencesModule
import di.DaggerUserComponent
import di.UserComponent
import di.UserModule
import com.lanmenia.mapontracker.room.app_event.LocalAppEvent
import com.lanmenia.mapontracker.room.app_event.LocalAppEventDao
import mapon.network.AnalyticsClient
import di.ApplicationComponent
import di.AppModule
import di.DaggerApplicationComponent
import di.DaggerEventComponent
import di.EventComponent
import di.EventModule
import di.DaggerLocationComponent
import di.LocationComponent
import di.LocationModule
import app.resources.LokaliseSdk
import androidx.multidex.MultiDex
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.operators.single.SingleFromCallable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

class Application : android.app.Application() {

    /**
     * Built on first access. In practice that is the inject call in `onCreate`, which gives the
     * graph its own `AppModule` wrapping this application.
     */
    private val applicationComponent: ApplicationComponent by lazy {
        DaggerApplicationComponent.builder()
            .appModule(AppModule(this))
            .build()
    }

    /**
     * Public so screens can cast `application` and ask for DAOs, as `StartActivity` does for
     * `userDao()`. Each lazy component builds a separate graph on first read.
     */
    val userComponent: UserComponent by lazy {
        DaggerUserComponent.builder()
            .appModule(AppModule(this))
            .userModule(UserModule())
            .build()
    }

    val locationComponent: LocationComponent by lazy {
        DaggerLocationComponent.builder()
            .appModule(AppModule(this))
            .locationModule(LocationModule())
            .build()
    }

    val eventComponent: EventComponent by lazy {
        DaggerEventComponent.builder()
            .appModule(AppModule(this))
            .eventModule(EventModule())
            .build()
    }

    val trackerPreferencesComponent: TrackerPreferencesComponent by lazy {
        DaggerTrackerPreferencesComponent.builder()
            .appModule(AppModule(this))
            .trackerPreferencesModule(TrackerPreferencesModule())
            .build()
    }

    val activityRecognitionPreferenceComponent: ActivityRecognitionPreferenceComponent by lazy {
        DaggerActivityRecognitionPreferenceComponent.builder()
            .appModule(AppModule(this))
            .activityRecognitionPreferenceModule(
                ActivityRecognitionPreferenceModule()
            )
            .build()
    }

    /**
     * Assigned in `onCreate` from `eventComponent`. `storeAppEvent` reads it, so calling that
     * method before the assignment throws `UninitializedPropertyAccessException`.
     */
    private lateinit var localAppEventDao: LocalAppEventDao

    val analyticsClient: AnalyticsClient by lazy { AnalyticsClient() }

    /**
     * Writes one event row off the main thread and logs whether the insert succeeded. It is called
     * from `onCreate` with a fixed id and name.
     */
    private fun storeAppEvent(eventId: String, eventName: String) {
        StringBuilder().apply {
            append("apiEvent, saving ")
            append(eventId)
        }.also { message ->
            Timber.d(message.toString())
        }

        // The timestamp is stored in whole seconds, truncated; for example, 1234567 ms becomes
        // 1234.
        LocalAppEvent(
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            eventId,
            eventName
        ).let { eventObject ->
            SingleFromCallable {
                // `SingleFromCallable` defers the insert until subscription, so it runs on the io
                // scheduler, not on the caller's thread.
                this.localAppEventDao.insert(eventObject)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logStatus("Store local app event", "Okay")
                }, {
                    // Because an error callback is supplied, a failed insert is only logged
                    // instead of reaching RxJava's global error handler.
                    logStatus("Store local app event", "Failed with ${it.message}")
                })
        }
    }

    private fun logStatus(key: String, status: String) {
        Timber.d("$key status: $status")
    }

    override fun onCreate() {
        super.onCreate()

        t4.a_2.a(h5.a_2.a).c(true)

        applicationComponent.inject(this)
        userComponent.inject(this)
        locationComponent.inject(this)
        trackerPreferencesComponent.inject(this)
        activityRecognitionPreferenceComponent.inject(this)
        eventComponent.inject(this)

        // This must happen before `storeAppEvent` at the end of `onCreate`, which depends on this
        // lateinit field.
        localAppEventDao = eventComponent.localAppEventDao()

        // The token and project id come from string resources. Initialization has to precede
        // `setPrerelease` and `refreshTranslations`.
        LokaliseSdk.init(getString(R.string.lokalise_api_token),
            getString(R.string.lokalise_project_id),
            this
        )

        LokaliseSdk.setPrerelease(false)

        LokaliseSdk.refreshTranslations()

        // This is planted before `storeAppEvent` so that its `Timber.d` calls reach a tree; with
        // no tree planted, Timber discards them.
        Timber.plant(LineNumberTree())

        storeAppEvent("app-start", "ON_APP_START")
    }

    // Appends the line number to the log tag
    class LineNumberTree : Timber.DebugTree() {
        override fun createStackElementTag(
            element: StackTraceElement
        ): String {
            return "${super.createStackElementTag(element)}:${element.lineNumber}"
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        // Runs after the base context is attached and before `onCreate`, so secondary dex files
        // are loaded before code in them is needed.
        MultiDex.install(this)
    }
}
