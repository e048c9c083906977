/*
 * Shows the user's tracking and GPS state, and lets them start or stop location tracking, open
 * settings or log out. Views are first set from the stored tracking preferences in onCreate and
 * are then kept current by a preference change listener that is registered in onResume. The start
 * button only asks for the location permission; the GPS service starts from the permission result
 * callback, and the stop button sends the service a stop intent. Logout runs three steps in a
 * chain (delete the user, delete stored locations, then clear preferences) and ends on the login
 * screen. Foreground and background events are written to the local database on background
 * threads.
 */
package com.lanmenia.mapontracker.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.RxView.clicks
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.room.app_event.LocalAppEvent
import com.lanmenia.mapontracker.room.app_event.LocalAppEventDao
import com.lanmenia.mapontracker.room.location.LocalLocationDao
import com.lanmenia.mapontracker.room.user.UserDao
import com.lanmenia.mapontracker.services.GpsLocationService
import com.lanmenia.mapontracker.utils.shortToast
import com.lanmenia.mapontracker.utils.start
import com.lanmenia.mapontracker.utils.status
import com.lanmenia.mapontracker.utils.statusConnection
import com.lanmenia.mapontracker.utils.statusGps
import com.lanmenia.mapontracker.utils.addTo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.single.SingleFromCallable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.connection_activity.*
import reactive.MainScheduler.observeForUI
import preferences.SessionStore
import preferences.TrackingPrefs
import timber.log.Timber
import base.BaseActivity

import java.util.concurrent.TimeUnit

/**
 * Listens to the tracking preferences so that it can redraw its views whenever the tracking or GPS
 * flags are written, whether the write comes from this screen or from elsewhere.
 */
class ConnectionActivity: BaseActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the click streams and the pending database work, so that clearing it in onStop
     * disposes all of them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Each lazy reads its dependency from the Application's components only on first use, once the
     * application object is available, and the delegated properties near the end of the class use
     * these.
     */
    private val trackingPrefsLazy =
        lazy { (application as Application).trackerPreferencesComponent.trackerPreferences() }
    private val sessionStoreLazy =
        lazy { (application as Application).activityRecognitionPreferenceComponent.activityRecognitionPreferences() }
    private val locationDaoLazy =
        lazy { (application as Application).locationComponent.localLocationDao() }
    private val userDaoLazy =
        lazy { (application as Application).userComponent.userDao() }
    private val appEventDaoLazy =
        lazy { (application as Application).eventComponent.localAppEventDao() }

    companion object {
        const val LOCATION_REQUEST_CODE = 999
        /**
         * Used to build the package URI for the system app details page when the permission has
         * been denied.
         */
        private const val APPLICATION_PACKAGE = "com.lanmenia.mapontracker"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.connection_activity)
        setSupportActionBar(toolbar)

        // Sets the initial view state from the stored flags; from then on,
        // onSharedPreferenceChanged keeps the same views in sync.
        status(
            trackingPrefs.isTracking,
            bStartTracking,
            bStopTracking
        )


        statusGps(
            gpsStatusIcon,
            trackingPrefs.isGpsEnabled
        )

        statusGps(
            gpsTextStatus,
            trackingPrefs.isGpsEnabled
        )

        statusConnection(
            connectionStatusIcon,
            trackingPrefs.isTracking
        )

        statusConnection(
            connectionTextStatus,
            trackingPrefs.isTracking
        )

        // Without the permission, the user is asked for it first; with it, the GPS flag is
        // refreshed, and if tracking was already on, the request is made again, which leads back
        // to a service start intent.
        if (!hasLocationPermission()) {
            requestLocationPermission()
        } else {
            updateGpsStatus()

            if (trackingPrefs.isTracking) {
                requestLocationPermission()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.connection_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        trackingPrefs.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Returns true for every item, including ids that neither branch handles.
        when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.action_logout -> {
                // A running service is told to stop before the logout chain clears the data it
                // works with.
                if (trackingPrefs.isTracking) {
                    stopGpsService()
                }
                logout()
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {

        if (requestCode == LOCATION_REQUEST_CODE) {
            // An empty result array, such as from an interrupted request, leads to no action at
            // all; only index 0 is checked because exactly one permission is requested.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Refreshes the stored GPS flag before the service is started, so the GPS
                    // views reflect the provider state at that moment.
                    updateGpsStatus()
                    val intent = Intent(this, GpsLocationService::class.java).apply {
                        putExtra(
                            "action_service_extra",
                            "action_start_gps_service"
                        )
                    }
                    startService(intent)

                } else {
                    // Permission denied: offer a shortcut to the app's system settings page
                    Snackbar.make(
                        rootLayout,
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction(R.string.settings) {
                        val intent = Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", APPLICATION_PACKAGE, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        start(this, intent)
                    }.show()
                }
            }
        }
    }

    /**
     * Registering before updateGpsStatus means that any change it makes to the observed
     * preferences reaches onSharedPreferenceChanged and updates the views.
     */
    override fun onResume() {
        super.onResume()
        trackingPrefs.preferences.registerOnSharedPreferenceChangeListener(this)
        updateGpsStatus()
        logAppEvent("app-foreground", "ON_BECOME_FOREGROUND")
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {

        // A null key matches no branch; a null prefs object is read as false for every flag.
        when (key) {
            "mapon.tracker.is.tracking" -> {
                status(
                    prefs?.getBoolean(key, false) ?: false,
                    bStartTracking,
                    bStopTracking
                )
                statusConnection(
                    connectionStatusIcon,
                    prefs?.getBoolean(key, false) ?: false
                )
                statusConnection(
                    connectionTextStatus,
                    prefs?.getBoolean(key, false) ?: false
                )
            }
            "mapon.tacker.is.gps" -> {
                statusGps(
                    gpsStatusIcon,
                    prefs?.getBoolean(key, false) ?: false
                )
                statusGps(
                    gpsTextStatus,
                    prefs?.getBoolean(key, false) ?: false
                )
                status(
                    connectionDescription,
                    prefs?.getBoolean(key, false) ?: false
                )
            }
        }

    }

    override fun onStart() {
        super.onStart()

        // These subscriptions are created on every start and disposed in onStop, so the buttons
        // never collect more than one handler each.
        clicks(bStartTracking)
            .compose(observeForUI())
            .subscribe {
                requestLocationPermission()
            }.addTo(disposables)

        clicks(bStopTracking)
            .compose(observeForUI())
            .subscribe {
                stopGpsService()
            }.addTo(disposables)

    }

    override fun onStop() {
        super.onStop()
        // Unlike dispose, clear leaves the container usable, so the next onStart can add new
        // subscriptions to it.
        disposables.clear()
    }

    override fun onPause() {
        super.onPause()
        logAppEvent("app-background", "ON_BECOME_BACKGROUND")
    }

    private fun requestLocationPermission() {
        // When the system says a rationale is needed, the request waits until the user taps OK on
        // an indefinite snackbar; otherwise it is made at once, and either way the outcome arrives
        // in onRequestPermissionsResult with LOCATION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Snackbar.make(rootLayout, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE)
                }
                .show()

        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_REQUEST_CODE)
        }
    }

    /**
     * Writes the live GPS provider state into the tracking preferences rather than returning it,
     * so the views update through the preference listener.
     */
    private fun updateGpsStatus() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        trackingPrefs.isGpsEnabled =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun hasLocationPermission(): Boolean {
        val permissionStatus = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION)

        return permissionStatus == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends the stop action through startService, the same channel as the start action, and
     * GpsLocationService tells them apart by the action_service_extra value.
     */
    private fun stopGpsService() {
        val intent = Intent(this, GpsLocationService::class.java).apply {
            putExtra(
                "action_service_extra",
                "action_stop_gps_service"
            )
        }
        startService(intent)
    }

    // Logout chain: delete the user, then stored locations, then clear preferences
    private fun logout() {
        // Runs the delete on the io scheduler and handles the result on the main thread; if the
        // user delete fails, the chain stops after a toast, leaving locations and preferences
        // untouched.
        SingleFromCallable { userDao.deleteAll() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                clearLocationData()
            }, {
                shortToast(getString(R.string.failed_to_log_out))
            })
            .addTo(disposables)
    }

    /**
     * Second step of the logout chain; whether deleting the locations succeeds or fails, the
     * session and tracking preferences are cleared and the login screen is opened.
     */
    private fun clearLocationData() {
        SingleFromCallable { locationDao.deleteAll() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { cleanUpPrefs() }, {
                // The user is gone already, so the session and tracking state go too.
                sessionStore.clear()
                trackingPrefs.clear()
                val intent = Intent(this, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            })
            .addTo(disposables)
    }

    /**
     * Final step of the logout chain: CLEAR_TASK together with NEW_TASK removes this activity and
     * the rest of its task, so back cannot return to the tracking screen after logout.
     */
    private fun cleanUpPrefs() {
        sessionStore.clear()
        trackingPrefs.clear()

        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    /**
     * These delegates resolve through the lazies declared at the top of the class, so each
     * dependency is looked up once per activity instance.
     */
    private val trackingPrefs: TrackingPrefs by trackingPrefsLazy
    private val sessionStore: SessionStore by sessionStoreLazy
    private val locationDao: LocalLocationDao by locationDaoLazy
    private val userDao: UserDao by userDaoLazy
    private val appEventDao: LocalAppEventDao by appEventDaoLazy

    private fun logStatus(action: String, status: String) {
        Timber.d("$action status: $status")
    }

    // Stores an app lifecycle event in the local database
    private fun logAppEvent(field: String, value: String) {
        // Called from onResume and onPause, so every foreground and background transition adds one
        // row.
        Timber.d("apiEvent, saving $field")

        // The timestamp is truncated to whole seconds, so 5,999 ms becomes 5 s.
        val localAppEvent = LocalAppEvent(
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            field,
            value)

        // The insert runs off the main thread, and success or failure is only written to the debug
        // log, with no effect on the screen.
        SingleFromCallable { appEventDao.insert(localAppEvent) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { logStatus("Store local app event", "Okay") },
                { throwable -> logStatus("Store local app event",
                    "Failed with ${throwable.message}") })
            .addTo(disposables)
    }

}
