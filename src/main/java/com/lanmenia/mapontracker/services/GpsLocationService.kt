/*
 * Runs as a foreground service that receives fused location fixes and keeps a fix only when it
 * falls inside the stored user's weekday and time window and passes the accuracy and mock checks.
 * Each kept fix is written to Room, and the write then starts an upload of up to 100 stored rows,
 * which are deleted once the server answers success. Changes in GPS availability, connectivity,
 * location mode, battery saver, mock state and request or server status are stored as local app
 * events. A five-minute timer sends those events while the network is connected. The fields
 * gpsEnabled and networkConnected drive the notification, and userKey, userWeek and userDay come
 * from the user observer. onCreate wires all of this up, and the stop intent tears it down and,
 * when rows remain, hands them to a sync job.
 */
package com.lanmenia.mapontracker.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.NetworkInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.asLiveData
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.firebase.jobdispatcher.Lifetime
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.R
import com.lanmenia.mapontracker.models.events.ApiEvenData
import com.lanmenia.mapontracker.models.events.ApiEvent
import com.lanmenia.mapontracker.models.events.EventRequest
import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.models.location.LocationWrapper
import com.lanmenia.mapontracker.room.app_event.LocalAppEvent
import com.lanmenia.mapontracker.room.app_event.LocalAppEventDao
import com.lanmenia.mapontracker.room.location.LocalLocationDao
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.room.user.Day
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.UserDao
import com.lanmenia.mapontracker.room.user.week.Week
import com.lanmenia.mapontracker.utils.addTo
import com.lanmenia.mapontracker.utils.isAccurate
import com.lanmenia.mapontracker.utils.isJellyBeanMr2
import com.lanmenia.mapontracker.utils.isN
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.single.SingleFromCallable
import io.reactivex.schedulers.Schedulers
import reactive.MainScheduler
import mapon.network.AnalyticsClient
import mapon.network.LocationClient
import preferences.SessionStore
import preferences.TrackingPrefs
import timber.log.Timber

class GpsLocationService : Service() {

  /**
   * Assigned in onCreate; onDestroy and the stop action both remove userObserver from it, so
   * neither may run before onCreate.
   */
  private lateinit var userLiveData: LiveData<List<User>>

  private val localLocationDao: LocalLocationDao by lazy {
    (application as Application).locationComponent.localLocationDao()
  }

  private val localAppEventDao: LocalAppEventDao by lazy {
    (application as Application).eventComponent.localAppEventDao()
  }

  private val userDao: UserDao by lazy {
    (application as Application).userComponent.userDao()
  }

  private val analyticsDao: AnalyticsClient by lazy {
    (application as Application).analyticsClient
  }

  private val appPreferences: TrackingPrefs by lazy {
    (application as Application).trackerPreferencesComponent.trackerPreferences()
  }

  /**
   * The provider object is itself the initializer function, so one LocationClient is built per
   * service instance, on the first upload.
   */
  private val locationNetworkDao: LocationClient by lazy(LocationNetworkDaoProvider)

  /**
   * Built on the first call to startLocationUpdates and reused for every later request.
   */
  private val locationRequest: com.google.android.gms.location.LocationRequest by lazy(LocationRequestProvider)

  private val fusedLocationClient: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

  private val preferencesHolder: SessionStore by lazy {
    (application as Application).activityRecognitionPreferenceComponent.activityRecognitionPreferences()
  }

  private val activityRecognitionClient: ActivityRecognitionClient by lazy { ActivityRecognitionClient(this) }
  /**
   * Seeded from preferences in onCreate, then updated by location availability reports; it selects
   * the notification text and colour.
   */
  private var gpsEnabled: Boolean = false
  /**
   * Seeded from preferences, then updated by the connectivity stream; hasEventsToSend also checks
   * it, so no events are sent while it is false.
   */
  private var networkConnected: Boolean = false

  /**
   * Stays empty until the observer delivers a non-empty user list; uploads of locations and events
   * pass it as it stands.
   */
  private var userKey: String = ""
  // True from reading the stored fixes until their upload ends, so rows in flight are not sent twice.
  private var uploadingLocations = false
  /**
   * Holds the Int stored under whichever key last changed in the session store preferences, or 4
   * when that key has no Int or the preferences are null.
   */
  private var cachedPreferenceValue = 0
  /**
   * A null week or day means no restriction, because isDayMet and isTimeMet both return true for
   * null.
   */
  private var userWeek: Week? = null
  private var userDay: Day? = null

  /**
   * Everything added here is disposed in onDestroy, so pending reads, uploads and deletes are
   * dropped when the service ends.
   */
  private val disposables = CompositeDisposable()
  private val powerManager: PowerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }
  private val notificationManager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
  private val jobDispatcher: FirebaseJobDispatcher by lazy { FirebaseJobDispatcher(GooglePlayDriver(this)) }
  /**
   * Kept as a field because SharedPreferences unregisters by reference, and onDestroy must pass
   * this same instance.
   */
  private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
    cachedPreferenceValue = preferences?.getInt(key, 4) ?: 4
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    // Starting from the last stored states lets the first notification show them before any
    // callback arrives.
    gpsEnabled = appPreferences.isGpsEnabled()
    networkConnected = appPreferences.isNetworkConnected()
    // Must run before sharedPreferences() is used on the next line.
    preferencesHolder.initialize()
    preferencesHolder.sharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener)

    // Activity updates every 2000 ms go to ActivityRecognitionService; onDestroy rebuilds the same
    // PendingIntent to remove them.
    activityRecognitionClient.requestActivityUpdates(2 * 1000L, createActivityPendingIntent())
    // Notification channels exist only from API 26; this id must match setChannelId in
    // buildNotification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel("maponMobileTrackerChannel",
        "MaponMobileTrackerChannel", NotificationManager.IMPORTANCE_DEFAULT)
      notificationManager.createNotificationChannel(channel)
    }

    // observeForever is needed because a Service is not a LifecycleOwner, so the observer stays
    // attached until it is removed explicitly.
    userLiveData = userDao.usersFlow().asLiveData()
    userLiveData.observeForever(userObserver)

    // Check if there is any local event to send to API Server
    val storedEventsSubscription = Observable.interval(5, TimeUnit.MINUTES)
      .subscribeOn(Schedulers.io())
      .flatMap { fetchEvents(it) }
      .filter { hasEventsToSend(it) }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { onPendingEventsLoaded(it) }
    storedEventsSubscription.addTo(disposables)

    // Every 30 seconds, checks battery saver and location mode; each stores an event only when the
    // value differs from the one in preferences.
    val updateEnergySavingStatus = Observable.interval(30, TimeUnit.SECONDS)
      .subscribeOn(Schedulers.io())
      .subscribe { onBatteryTick(it) }
    updateEnergySavingStatus.addTo(disposables)

    // Id 777 is also used by the notify calls in locationCallback and by the cancel in
    // onStartCommand, so all of them update this one notification.
    startForeground(777, buildNotification(
      this,
      gpsEnabled,
      networkConnected))

    // Location updates are requested on the looper of the calling thread, which is the main thread
    // here.
    startLocationUpdates()

    // Connectivity results arrive on the main thread, so networkConnected is only written there;
    // an error in the stream marks the network as disconnected.
    val networkSubscription = ReactiveNetwork.observeNetworkConnectivity(this)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ onNetworkChanged(it) },
        { onNetworkError(it) })
    networkSubscription.addTo(disposables)
  }

  /**
   * Releases the user observer, activity updates, preference listener and all tracked
   * subscriptions.
   */
  override fun onDestroy() {
    userLiveData.removeObserver(userObserver)

    // Runs before disposables are disposed; the insert is not tracked by them, so the stop event
    // is still written.
    saveAppEvent("stop", "Stop action")
    // A PendingIntent with the same request code and target matches the one registered in
    // onCreate, which lets the removal find it.
    activityRecognitionClient.removeActivityUpdates(createActivityPendingIntent())
    preferencesHolder.sharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    disposables.dispose()
    super.onDestroy()
  }

  /**
   * Any intent other than the stop action, including the null intent passed on a sticky restart,
   * is ignored and the service keeps running.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Listening to stop GPS service
    if (intent?.getStringExtra("action_service_extra") == "action_stop_gps_service") {
      // When canStopService is false, the stop request is ignored.
      if (appPreferences.canStopService()) {
        // Detached here because stopSelf leads to onDestroy; that call removes the observer a
        // second time.
        userLiveData.removeObserver(userObserver)
        stopLocationUpdates()

        // If there are locations or events left, schedule the sync job to send them to API Server
        scheduleSyncIfNeeded()

        // Passing false keeps the notification while leaving foreground, so the next line removes
        // it explicitly.
        stopForeground(false)
        notificationManager.cancel(777)
        stopSelf()
      }
    }
    // START_STICKY lets the system recreate the service after it is killed.
    return Service.START_STICKY
  }

  /**
   * A field, so that the same instance can be passed to removeObserver.
   */
  private val userObserver = Observer<List<User>> {
    onUserChanged(it)
  }


  private fun onUserChanged(users: List<User>) {
    Log.d("GpsLocationService User Observer", "User changed")
    // No user is stored before login or after logout.
    if (users.isEmpty()) return
    // Only the first stored user is used.
    userKey = users[0].key
    userWeek = users[0].week
    userDay = users[0].day
  }

  /**
   * The tick value is ignored; only the moment of each call matters.
   */
  private fun onBatteryTick(tick: Long?) {
    updateBatterySaver()
    updateLocationMode(readLocationMode(), false)
  }

  /**
   * isPermissionEvent forces an event even when the mode is unchanged. Codes other than the three
   * listed, such as OFF or -1, return without storing anything. Example: stored mode
   * HIGH_ACCURACY, read SENSORS_ONLY on a tick, so the mode is saved and "location-mode-gps" is
   * stored.
   */
  private fun updateLocationMode(code: Int, isPermissionEvent: Boolean) {
    val currentCode: Int = appPreferences.getLocationMode()

    if (!isPermissionEvent && currentCode == code)
      return

    val event = when (code) {
      Settings.Secure.LOCATION_MODE_BATTERY_SAVING -> "location-mode-network"
      Settings.Secure.LOCATION_MODE_HIGH_ACCURACY -> "location-mode-high"
      Settings.Secure.LOCATION_MODE_SENSORS_ONLY -> "location-mode-gps"
      else -> return
    }
    appPreferences.setLocationMode(code)

    saveAppEvent(event, "LOCATION_MODE")
  }

  /**
   * On API 18 and below it returns -1, which updateLocationMode treats as an unknown mode.
   */
  private fun readLocationMode(): Int {
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
    } else {
      -1
    }
  }

  /**
   * isPowerSaveMode exists only from API 21; an event is stored only when the state flips.
   */
  private fun updateBatterySaver() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
      val currentState = appPreferences.isBatterySaverOn()
      val newState = powerManager.isPowerSaveMode
      if (currentState != newState) {
        appPreferences.setBatterySaverOn(newState)
        saveAppEvent(if (newState) "battery-saver-on" else "battery-saver-off", "BATTERY_SAVER")
      }
    }
  }

  /**
   * Every tick reads all stored events, not only the ones added since the last send.
   */
  private fun fetchEvents(tick: Long?) = localAppEventDao.getEvents().toObservable()

  private fun hasEventsToSend(list: List<LocalAppEvent>) =
    // Events are only sent while the network is connected.
    networkConnected && list.isNotEmpty()

  /**
   * All loaded events go out in one request.
   */
  private fun onPendingEventsLoaded(events: List<LocalAppEvent>) {
    sendDatabaseEvents(events)
  }

  private fun onNetworkError(th: Throwable) {
    networkConnected = false
  }

  private fun onNetworkChanged(networkInfo: Connectivity) {
    // Only CONNECTED counts, so states such as CONNECTING are treated as offline.
    val connected = networkInfo.state() == NetworkInfo.State.CONNECTED
    Timber.d("network changed, has connection: $connected")

    // The comparison must come before the assignment below, so that only transitions store
    // network-on or network-off.
    if (networkConnected != connected)
      sendNetworkEvent(connected)

    networkConnected = connected
  }

  /**
   * If removal throws SecurityException, tracking stays flagged as running.
   */
  private fun stopLocationUpdates() {
    try {
      fusedLocationClient.removeLocationUpdates(locationCallback)
      appPreferences.setTrackingRunning(false)
    } catch (se: SecurityException) {
      appPreferences.setTrackingRunning(true)
    }

  }

  /**
   * Cancels the sync job because the running service uploads rows itself. It stores the start
   * event and forces a location-mode event for the current mode, then requests updates. A
   * SecurityException, for example when location permission is missing, clears the running flag.
   */
  private fun startLocationUpdates() {
    jobDispatcher.cancel("sync_job")
    appPreferences.setTrackingRunning(true)
    saveAppEvent("start", "Start action")
    val locationMode = readLocationMode()
    updateLocationMode(locationMode, true)
    // Stores the mode even when updateLocationMode skipped it, such as OFF or -1, so the next tick
    // sees no change and stays silent.
    appPreferences.setLocationMode(locationMode)
    try {
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
    } catch (se: SecurityException) {
      appPreferences.setTrackingRunning(false)
    }

  }

  /**
   * Both callbacks refresh notification 777 with the current GPS and network states.
   */
  private val locationCallback = object : LocationCallback() {
    override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
      super.onLocationAvailability(locationAvailability)
      val wasGpsEnabled = gpsEnabled

      // A null report counts as unavailable. gps-on is stored only on a change from off, but
      // gps-off is stored on every unavailable report.
      gpsEnabled = locationAvailability?.isLocationAvailable ?: false
      if (gpsEnabled) {
        if (wasGpsEnabled != gpsEnabled)
          saveAppEvent("gps-on", "GPS-ON action")
      } else {
        saveAppEvent("gps-off", "GPS-OFF action")
      }

      appPreferences.setGpsEnabled(gpsEnabled)
      notificationManager.notify(777, buildNotification(getApplicationContext(),
        gpsEnabled,
        networkConnected))
    }

    // Even when a result is ignored, the notification is still rebuilt.
    override fun onLocationResult(locationResult: LocationResult?) {
      super.onLocationResult(locationResult)
      notificationManager.notify(777, buildNotification(getApplicationContext(),
        gpsEnabled,
        networkConnected))

      val calendar = Calendar.getInstance()
      Timber.d("OnNewLocationResult --> LR null: ${locationResult == null}, Day is met: ${isDayMet(userWeek, calendar)}, Time is met: ${isTimeMet(userDay, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])}")
      // Of a batched result, only lastLocation is handled, and only when both the weekday and the
      // time window allow it.
      if (locationResult != null && isDayMet(userWeek, calendar) && isTimeMet(userDay, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])) {
        onNewLocation(locationResult.lastLocation)
      }
    }
  }

  /**
   * Inaccurate fixes are never stored. Each one raises the stored counter, and every fifth one in
   * a row stores an event and resets the counter. Example: counts 1 to 4 are saved, and the fifth
   * fix stores "location-accuracy-bad" and sets 0.
   */
  private fun onNewLocation(location: Location) {
    Timber.d("OnNewLocation --> lat: ${location.latitude} lng: ${location.longitude}, accuracy: ${location.isAccurate()}")
    if (!location.isAccurate()) {
      val newCounterValue = appPreferences.getBadAccuracyCount() + 1
      if (newCounterValue != 5) {
        appPreferences.setBadAccuracyCount(newCounterValue)
      } else {
        saveAppEvent("location-accuracy-bad", "LOCATION_ACCURACY_BAD")
        appPreferences.setBadAccuracyCount(0)
      }

      return
    }

    // Reset 'poor-gps-accuracy' value after we receive proper accuracy location
    appPreferences.setBadAccuracyCount(0)

    // isFromMockProvider exists only from API 18, so on those versions mock fixes are dropped and
    // the mock state is tracked; older versions save every accurate fix.
    if (isJellyBeanMr2(Build.VERSION.SDK_INT)) {
      updateMockState(location.isFromMockProvider)

      if (!location.isFromMockProvider)
        saveLocation(location)
    } else {
      saveLocation(location)
    }
  }

  /**
   * An event is stored only on a change; both directions use the same "Mock-ON action" text.
   */
  private fun updateMockState(state: Boolean) {
    if (appPreferences.isMockOn() != state) {
      appPreferences.setMockOn(state)
      saveAppEvent(if (state) "mock-on" else "mock-off", "Mock-ON action")
    }
  }

  private fun saveLocation(location: Location) {
    insertLocation(location, MaponLocation.map(location))
  }

  /**
   * The insert runs on the io scheduler and the result arrives on the UI scheduler; only a
   * successful insert calls retrieveLocations.
   */
  private fun insertLocation(location: Location, dataModel: MaponLocation) {
    LocationWrapper(location, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
    // Each stored fix starts an upload of the stored rows unless one is in flight, so any backlog
    // drains one batch per new fix.
    val insertionObserver = SingleFromCallable { insertLocation(dataModel) }
      .subscribeOn(Schedulers.io())
      .compose(MainScheduler.observeForUISingle())
      .doOnSuccess {
        logStatus("Insert location", "Okay")
        logCount("Insert location", 1)
      }
      .doOnError { logStatus("Insert location", "Failed") }
      .subscribe({ retrieveLocations() },
        { logStatus("Insert location", "Failed") })

    insertionObserver.addTo(disposables)
  }

  /**
   * The timestamp is in whole seconds, and the second argument becomes the event's stored error
   * text.
   */
  private fun saveAppEvent(event: String, error: String) {
    Timber.d("apiEvent, saving $event")

    val apiEvent = LocalAppEvent(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), event, error)
    // Not added to disposables, so the stop event written in onDestroy is still stored.
    SingleFromCallable { insertAppEvent(apiEvent) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ logStatus("Store local app event", "Okay") },
        { logStatus("Store local app event", "Failed with ${it.message}") })
  }


  /**
   * Reads the stored events once and emits their count, then completes; a read error is passed on
   * to the emitter.
   */
  private fun emitEventsCount(emitter: ObservableEmitter<Int>) {
    localAppEventDao.getEvents()
      .map { countEvents(it) }
      .subscribe({
        emitter.onNext(it)
        emitter.onComplete()
      },
        { emitter.onError(it) })
  }

  private fun countEvents(events: List<LocalAppEvent>) = events.size

  private fun logStatus(from: String, status: String) {
    Timber.d("$from status: $status")
  }

  private fun logCount(from: String, count: Int) {
    Timber.i("$from count: $count")
  }

  /**
   * A success status deletes exactly the sent rows, and the upload flag is cleared only after that
   * delete finishes. Any other status clears the flag and keeps the rows for a later fix. Any
   * response counts as the server being reachable, while a transport error counts as unreachable.
   */
  private fun updateLocationsOnServer(locations: List<MaponLocation>) {
    val locationObserver = locationNetworkDao.location(userKey,
      LocationRequest(locations))
      .compose(MainScheduler.observeForUISingle())
      .doOnSuccess {
        logStatus("Update locations on server", "Okay")
        logCount("Update locations on server", locations.size)
      }
      .doOnError { logStatus("Update locations on server", "Failed") }
      .subscribe({ response ->
        if (response.status == "success") {
          deleteSentLocations(locations)

          updateRequestStatus("api-req-success")
        } else {
          uploadingLocations = false
          updateRequestStatus("api-req-fail")
        }

        updateServerStatus("api-server-reachable")
      },
        {
          uploadingLocations = false
          logStatus("Update locations on server", "Failed${it.message}")
          updateServerStatus("api-server-unreachable")
        })
    locationObserver.addTo(disposables)
  }

  /**
   * Returns at once while another upload holds the flag. The flag is set here and cleared on every
   * failure path and after the delete. Example: with 250 stored rows, only the first 100 are sent
   * in this pass.
   */
  private fun retrieveLocations() {
    if (uploadingLocations) return
    uploadingLocations = true
    val retrievalObserver = localLocationDao.locations()
      .subscribeOn(Schedulers.io())
      .compose(MainScheduler.observeForUISingle())
      .doOnSuccess {
        logStatus("Retrieve locations", "Okay")
        logCount("Retrieve locations", it.size)
      }
      .doOnError { logStatus("Retrieve locations", "Failed") }
      .subscribe({ locations ->
        // At most 100 locations are sent per request
        if (locations.size > 100)
          updateLocationsOnServer(locations.subList(0, 100))
        else
          updateLocationsOnServer(locations)
      },
        {
          uploadingLocations = false
          logStatus("Retrieve locations", "Failed")
        })
    retrievalObserver.addTo(disposables)
  }

  /**
   * Clears the upload flag whether the delete succeeds or fails, so a failed delete leaves the
   * rows to be sent again.
   */
  private fun deleteSentLocations(locations: List<MaponLocation>) {
    val deleteObserver = SingleFromCallable { deleteLocations(locations) }
      .subscribeOn(Schedulers.io())
      .compose(MainScheduler.observeForUISingle())
      .doOnSuccess {
        logStatus("Delete local locations", "Okay")
        logCount("Delete local locations", locations.size)
      }
      .doOnError { logStatus("Delete local locations", "Failed") }
      .subscribe({ uploadingLocations = false },
        {
          uploadingLocations = false
          logStatus("Delete local locations", "Failed")
        })
    deleteObserver.addTo(disposables)
  }

  /**
   * The status is compared with the stored value, so repeated successes or failures store a single
   * event.
   */
  private fun updateRequestStatus(status: String) {
    if (status != appPreferences.getRequestStatus()) {
      appPreferences.setRequestStatus(status)
      saveAppEvent(status, "API_REQUEST_STATUS")
    }
  }

  /**
   * Same deduplication as updateRequestStatus, for server reachability.
   */
  private fun updateServerStatus(status: String) {
    if (status != appPreferences.getServerStatus()) {
      appPreferences.setServerStatus(status)
      saveAppEvent(status, "SERVER_STATUS")
    }
  }

  /**
   * Request code 888 with FLAG_UPDATE_CURRENT returns a matching PendingIntent each time, which
   * removeActivityUpdates relies on.
   */
  private fun createActivityPendingIntent() =
    PendingIntent.getService(this, 888, Intent(this, ActivityRecognitionService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

  /**
   * A null value stores no event.
   */
  private fun sendNetworkEvent(connected: Boolean?) {
    if (connected == null) return


    val msg = if (connected) "NETWORK-ON action" else "NETWORK-OFF action"
    saveAppEvent(if (connected) "network-on" else "network-off", msg)
  }

  /**
   * Only each event's name and timestamp are sent; the stored error text stays local. A
   * non-success status keeps all of the events for the next tick.
   */
  private fun sendDatabaseEvents(events: List<LocalAppEvent>) {
    Timber.d("sendDatabaseEvents")
    val finalList = events.map { ApiEvent(it.event, ApiEvenData(it.ts)) }

    val eventObserver = analyticsDao.sendEvents(EventRequest(finalList), userKey)
      .compose(MainScheduler.observeForUISingle())
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        if (it?.status == "success") {
          // Deletes only the events in this request; ones stored meanwhile stay for the next one.
          deleteLocalEvents(events)

          updateRequestStatus("api-req-success")
        } else {
          updateRequestStatus("api-req-fail")
        }

        updateServerStatus("api-server-reachable")
      },
        {
          Timber.d("sendDbEvent, throwable ${it.message}")
          updateServerStatus("api-server-unreachable")
        })

    eventObserver.addTo(disposables)
  }

  /**
   * Callers run this on the io scheduler.
   */
  private fun insertLocation(location: MaponLocation) {
    localLocationDao.insert(location)
  }

  private fun insertAppEvent(appEvent: LocalAppEvent) = localAppEventDao.insert(appEvent)

  private fun clearAppEvents(events: List<LocalAppEvent>) = localAppEventDao.deleteThese(events)

  private fun deleteLocations(locations: List<MaponLocation>) {
    localLocationDao.deleteThese(locations)
  }

  private fun deleteLocalEvents(events: List<LocalAppEvent>) {
    val insertionObserver = SingleFromCallable { clearAppEvents(events) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ Timber.d("event removed") },
        { Timber.d("event not removed ${it.message}") })
    insertionObserver.addTo(disposables)
  }

  /**
   * Sums the stored location and event counts and schedules the job only when the sum is above
   * zero. Example: 0 locations and 3 events give 3, so the job is scheduled.
   */
  private fun scheduleSyncIfNeeded() {
    // Not added to disposables: stopSelf destroys the service before the counts are in.
    Observable.zip(observeLocationsCount(),
      observeEventsCount(),
      { t1: Int, t2: Int -> t1 + t2 })
      .subscribeOn(Schedulers.io())
      .filter { it > 0 }
      .subscribe {
        scheduleSyncJob()
      }
  }

  /**
   * The tag matches the cancel in startLocationUpdates, and replacing the current job keeps only
   * one scheduled. FOREVER keeps the job across reboots, and mustSchedule throws when scheduling
   * fails.
   */
  private fun scheduleSyncJob() {
    Timber.d("scheduleSyncJob")
    val job = jobDispatcher.newJobBuilder()
      .setService(SyncJobService::class.java)
      .setLifetime(Lifetime.FOREVER)
      .setTag("sync_job")
      .setReplaceCurrent(true)
      .build()

    jobDispatcher.mustSchedule(job)
  }

  /**
   * Returns the week's flag for today, or true when no week is stored. Example: on a Wednesday
   * with wednesday false, the fix is dropped.
   */
  private fun isDayMet(week: Week?, calendar: Calendar): Boolean {
    return week?.run {
      when (calendar[Calendar.DAY_OF_WEEK]) {
        Calendar.SUNDAY -> {
          sunday
        }
        Calendar.MONDAY -> {
          monday
        }
        Calendar.TUESDAY -> {
          tuesday
        }
        Calendar.WEDNESDAY -> {
          wednesday
        }
        Calendar.THURSDAY -> {
          thursday
        }
        Calendar.FRIDAY -> {
          friday
        }
        Calendar.SATURDAY -> {
          saturday
        }
        else -> true
      }
    } ?: true
  }

  /**
   * All three values are parsed as times on the same day, and both ends of the window count as
   * inside. Example: a window from 8.5 (08:05) to 17.30, checked at 17:30, returns true; at 17:31
   * it returns false. A null day returns true.
   */
  private fun isTimeMet(day: Day?, hours: Int, minutes: Int): Boolean {
    return day?.run {
      val sourceDateStart = SimpleDateFormat("HH.mm").parse("$fromHour.$fromMinute")
      val sourceDateEnd = SimpleDateFormat("HH.mm").parse("$toHour.$toMinute")
      val sourceDateNow = SimpleDateFormat("HH.mm").parse("$hours.$minutes")
      (sourceDateNow.after(sourceDateStart) || sourceDateNow.equals(sourceDateStart))
        && (sourceDateNow.before(sourceDateEnd) || sourceDateNow.equals(sourceDateEnd))
    } ?: true
  }

  /**
   * Wraps emitEventsCount, giving one count per subscription for the zip in scheduleSyncIfNeeded.
   */
  private fun observeEventsCount(): Observable<Int> {
    return Observable.create { e: ObservableEmitter<Int> ->
      emitEventsCount(e)
    }
  }

  /**
   * Same as observeEventsCount, but counts the stored location rows.
   */
  private fun observeLocationsCount(): Observable<Int> {
    return Observable.create { e: ObservableEmitter<Int> ->
      emitLocationsCount(e)
    }
  }

  private fun emitLocationsCount(e: ObservableEmitter<Int>) {
    localLocationDao.locations()
      .map { it.size }
      .subscribe({
        e.onNext(it)
        e.onComplete()
      },
        { e.onError(it) })
  }

  companion object {
    /**
     * Green when both are on, orange when exactly one is on, red when neither is on.
     */
    private fun notificationColor(context: Context, gpsEnabled: Boolean, networkConnected: Boolean): Int {
      return if (gpsEnabled && networkConnected) {
        ContextCompat.getColor(context, android.R.color.holo_green_dark)
      } else if (gpsEnabled && !networkConnected || !gpsEnabled && networkConnected) {
        ContextCompat.getColor(context, android.R.color.holo_orange_light)
      } else {
        ContextCompat.getColor(context, android.R.color.holo_red_dark)
      }
    }

    @SuppressLint("NewApi")
    fun buildNotification(ctx: Context, gpsEnabled: Boolean, networkConnected: Boolean): Notification {
      return if (isN(Build.VERSION.SDK_INT)) {
        NotificationCompat.Builder(ctx)
          .setContentText(String.format(ctx.getString(R.string.gps_x_network_x),
            if (gpsEnabled) ctx.getString(R.string.on) else ctx.getString(R.string.off),
            if (networkConnected) ctx.getString(R.string.on) else ctx.getString(R.string.off)))
          .setContentTitle(ctx.getString(R.string.app_name))
          .setColor(notificationColor(ctx, gpsEnabled, networkConnected))
          .setOngoing(true)
          .setSmallIcon(R.mipmap.ic_notification)
          .setChannelId("maponMobileTrackerChannel")
          .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
          .setOnlyAlertOnce(true)
          .setSound(null)
          .setVibrate(null)
          .setWhen(System.currentTimeMillis()).build()
      } else {
        NotificationCompat.Builder(ctx)
          .setContentText(String.format(ctx.getString(R.string.gps_x_network_x),
            if (gpsEnabled) ctx.getString(R.string.on) else ctx.getString(R.string.off),
            if (networkConnected) ctx.getString(R.string.on) else ctx.getString(R.string.off)))
          .setContentTitle(ctx.getString(R.string.app_name))
          .setColor(notificationColor(ctx, gpsEnabled, networkConnected))
          .setOngoing(true)
          .setSmallIcon(R.mipmap.ic_notification)
          .setPriority(Notification.PRIORITY_HIGH)
          .setWhen(System.currentTimeMillis()).build()
      }
    }
  }
}
