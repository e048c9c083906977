/*
 * Uploads locally stored locations and app events to the server as a background job, and deletes
 * the uploaded rows once the server reports success. onStartJob counts both stored tables in
 * parallel, and a positive total leads to loading the users and taking the first user's key.
 * doSyncWithKey then runs the location and event uploads side by side and joins their two Boolean
 * results with a logical AND, which decides whether jobFinished asks for a reschedule. Each step
 * reports through an ObservableEmitter by emitting a single Boolean or Int and then completing.
 * Subscriptions added to the shared disposable are cleared together in onStopJob.
 */
package com.lanmenia.mapontracker.services

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.lanmenia.mapontracker.models.events.ApiEvenData
import com.lanmenia.mapontracker.models.events.ApiEvent
import com.lanmenia.mapontracker.models.events.EventRequest
import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import com.lanmenia.mapontracker.room.app_event.LocalAppEvent
import com.lanmenia.mapontracker.room.app_event.LocalAppEventDao
import com.lanmenia.mapontracker.room.location.LocalLocationDao
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.room.user.User
import com.lanmenia.mapontracker.room.user.UserDao
import com.lanmenia.mapontracker.utils.addTo
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.operators.single.SingleFromCallable
import io.reactivex.schedulers.Schedulers
import mapon.network.AnalyticsClient
import mapon.network.LocationClient
import reactive.MainScheduler.observeForUISingle
import timber.log.Timber

class SyncJobService : JobService() {

    /**
     * Each DAO and client is looked up only on first use, after the service is attached, because
     * application is not available when the service is constructed; the location client is created
     * directly instead of being taken from the Application.
     */
    private val localLocationDao: LocalLocationDao by lazy { (application as com.lanmenia.mapontracker.Application).locationComponent.localLocationDao() }
    private val localAppEventDao: LocalAppEventDao by lazy { (application as com.lanmenia.mapontracker.Application).eventComponent.localAppEventDao() }
    private val userDao: UserDao by lazy { (application as com.lanmenia.mapontracker.Application).userComponent.userDao() }
    private val locationNetworkDao: LocationClient by lazy { LocationClient() }
    private val analyticsDao: AnalyticsClient by lazy { (application as com.lanmenia.mapontracker.Application).analyticsClient }

    /**
     * All sync subscriptions are collected here so onStopJob can drop them together.
     */
    private val disposable = CompositeDisposable()

    /**
     * Wraps the upload of one batch in an Observable that emits one Boolean and completes; nothing
     * is sent until flatMap in requestSyncLocations subscribes to it.
     */
    private fun sendLocationBatch(batch: List<MaponLocation>, key: String) =
        Observable.create<Boolean> { obs -> requestSendLocations(this, key, batch, obs) }

    /**
     * Copies the batch into a mutable list for the request body and makes the call on the io
     * scheduler; the subscription is added to disposable so onStopJob can cancel an upload in
     * flight.
     */
    private fun requestSendLocations(service: SyncJobService, key: String, batch: List<MaponLocation>, obs: ObservableEmitter<Boolean>) =
        service.locationNetworkDao
            .location(key, LocationRequest(batch.toMutableList()))
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                onLocationsSent(service, batch, obs, response)
            }, { e ->
                onLocationsSendError(obs, e)
            })
            .addTo(service.disposable)

    // Sent locations are removed locally only after the server confirms them
    private fun onLocationsSent(
        service: SyncJobService,
        batch: List<MaponLocation>,
        obs: ObservableEmitter<Boolean>,
        response: StatusResponse
    ) {
        // Any status other than the exact string success counts as a failure, and the rows of this
        // batch stay stored.
        if (response.status == "success") {
            service.deleteLocations(batch, obs)
        } else {
            obs.onNext(false)
            obs.onComplete()
        }
    }

    /**
     * A network error is reported as false rather than through onError, so one failed batch does
     * not end the other batches or the zip in doSyncWithKey.
     */
    private fun onLocationsSendError(
        obs: ObservableEmitter<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        e: Throwable
    ) {
        obs.onNext(false)
        obs.onComplete()
    }

    /**
     * Emits true when no events are stored or when they were sent and deleted, and false on any
     * failure.
     */
    private fun syncEvents(key: String) = Observable.create<Boolean> { obs -> requestEvents(this, key, obs) }

    private fun requestEvents(service: SyncJobService, key: String, obs: ObservableEmitter<Boolean>) =
        service.localAppEventDao.getEvents().toObservable().subscribeOn(Schedulers.io())
            .subscribe({ list ->
                onEventsLoaded(service, obs, key, list)
            }, { e ->
                onEventsError(obs, e)
            })

    /**
     * An empty list counts as success, so a run that only has locations stored can still end with
     * true.
     */
    private fun onEventsLoaded(service: SyncJobService, obs: ObservableEmitter<Boolean>, key: String, list: List<LocalAppEvent>) {
        if (list.isNotEmpty()) {
            Timber.d("syncEvents sending")
            service.sendEvents(list, obs, key)
        } else {
            Timber.d("syncEvents list empty")
            obs.onNext(true)
            obs.onComplete()
        }
    }

    /**
     * A failed read is logged and turned into false, which makes the combined result false and
     * leads to a reschedule.
     */
    private fun onEventsError(obs: ObservableEmitter<Boolean>, throwable: Throwable) {
        Timber.d("syncEvents throwable ${throwable.message}")
        obs.onNext(false)
        obs.onComplete()
    }

    private fun syncLocations(key: String) = Observable.create<Boolean> { obs -> requestSyncLocations(this, key, obs) }

    // Stored locations are sent in batches of 100; the result is true only if every batch succeeded
    private fun requestSyncLocations(service: SyncJobService, key: String, obs: ObservableEmitter<Boolean>) =
        service.localLocationDao.locations()
            .subscribeOn(Schedulers.io())
            .flattenAsObservable { it }
            .buffer(100)
            .flatMap { sendLocationBatchForKey(service, key, it) }
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                onSyncLocationsResult(obs, list)
            }, { throwable ->
                onSyncLocationsError(obs, throwable)
            })
            .addTo(service.disposable)

    private fun sendLocationBatchForKey(
        service: SyncJobService,
        key: String,
        it: List<MaponLocation>
    ): Observable<Boolean> = service.sendLocationBatch(it, key)

    /**
     * With 250 stored locations, buffer(100) yields batches of 100, 100 and 50, so list holds
     * three Booleans; [true, false, true] filters down to 2, which is not 3, giving false. With no
     * locations stored, no batch is sent, list is empty and the result is true.
     */
    private fun onSyncLocationsResult(obs: ObservableEmitter<Boolean>, list: List<Boolean>) {
        obs.onNext(
            if (list.isNotEmpty()) {
                val size = list.filter { it }.size
                size == list.size
            } else {
                true
            }
        )
        obs.onComplete()
    }

    /**
     * An error from reading the table or from the batch stream makes the whole location sync
     * false.
     */
    private fun onSyncLocationsError(
        obs: ObservableEmitter<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        throwable: Throwable
    ) {
        obs.onNext(false)
        obs.onComplete()
    }

    /**
     * count is the sum from onStartJob; for example, 3 locations and 0 events give 3, which starts
     * doSync.
     */
    private fun checkCount(count: Int?, job: JobParameters) {
        if (count == null) return
        if (count > 0) {
            doSync(job)
        } else {
            Timber.d("jobFinished checkCount false")
            // With nothing stored there is nothing to sync, so needsReschedule gets false.
            jobFinished(job, false)
        }
    }

    /**
     * Deletes only the events in list, the ones that were just sent, on the io scheduler; events
     * stored after the read are not in list and are not deleted here.
     */
    private fun deleteEvents(list: List<LocalAppEvent>, obs: ObservableEmitter<Boolean>) =
        SingleFromCallable { localAppEventDao.deleteThese(list) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                onEventsDeleted(obs, it)
            }, { throwable ->
                onEventsDeleteError(obs, throwable)
            })
            .addTo(disposable)

    private fun onEventsDeleted(obs: ObservableEmitter<Boolean>, @Suppress("UNUSED_PARAMETER") u: Unit) {
        obs.onNext(true)
        obs.onComplete()
    }

    /**
     * The upload has already succeeded at this point, but false still leads to a reschedule, so
     * these events are read and sent again on the next run.
     */
    private fun onEventsDeleteError(
        obs: ObservableEmitter<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        throwable: Throwable
    ) {
        obs.onNext(false)
        obs.onComplete()
    }

    /**
     * Works the same way as deleteEvents: a failed delete leaves the uploaded locations stored, so
     * they are sent again on a later run.
     */
    private fun deleteLocations(list: List<MaponLocation>, obs: ObservableEmitter<Boolean>) =
        SingleFromCallable { deleteLocationRows(this, list) }
            .subscribeOn(Schedulers.io())
            .subscribe({
                onLocationsDeleted(obs, it)
            }, { throwable ->
                onLocationsDeleteError(obs, throwable)
            })
            .addTo(disposable)

    /**
     * Runs inside the SingleFromCallable, so the delete happens on the io scheduler set in
     * deleteLocations.
     */
    private fun deleteLocationRows(service: SyncJobService, list: List<MaponLocation>) =
        service.localLocationDao.deleteThese(list.toMutableList())

    private fun onLocationsDeleted(obs: ObservableEmitter<Boolean>, @Suppress("UNUSED_PARAMETER") u: Unit) {
        obs.onNext(true)
        obs.onComplete()
    }

    private fun onLocationsDeleteError(obs: ObservableEmitter<Boolean>, @Suppress("UNUSED_PARAMETER") throwable: Throwable) {
        obs.onNext(false)
        obs.onComplete()
    }

    /**
     * Loads the stored users to get the key that both upload requests need.
     */
    private fun doSync(job: JobParameters) =
        userDao.users()
            .subscribeOn(Schedulers.io())
            .compose(observeForUISingle())
            .subscribe({ list ->
                onUsersLoaded(this, job, list)
            }, { throwable ->
                onUsersError(this, job, throwable)
            })
            .addTo(disposable)

    /**
     * Only the key of the first user is used, and any further users are ignored.
     */
    private fun onUsersLoaded(service: SyncJobService, job: JobParameters, list: List<User>) {
        if (list.isNotEmpty()) {
            service.doSyncWithKey(list[0].key, job)
        } else {
            Timber.d("userList is empty, jobFinished doSync false")
            service.jobFinished(job, false)
        }
    }

    // Without a user there is nothing to sync, so the job is not rescheduled
    private fun onUsersError(service: SyncJobService, job: JobParameters, throwable: Throwable) {
        Timber.d("jobFinished doSync false")
        service.jobFinished(job, false)
    }

    private fun doSyncWithKey(key: String, job: JobParameters) {
        // zip waits for one value from each side, which is why every handler in both chains emits
        // one Boolean and completes; the two syncs overlap because their work runs on io threads.
        Observable.zip(syncLocations(key), syncEvents(key), { t1: Boolean, t2: Boolean -> combineResults(t1, t2) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ b ->
                onSyncResult(this, job, b)
            }, { e ->
                onSyncError(this, job, e)
            })
            .addTo(disposable)
    }

    /**
     * Returns true only when both sides succeeded; for example, locations true and events false
     * give false.
     */
    private fun combineResults(t1: Boolean, t2: Boolean) = t1 && t2

    // The job is rescheduled only when part of the sync failed
    private fun onSyncResult(service: SyncJobService, job: JobParameters, b: Boolean) {
        // needsReschedule gets the opposite of the sync result: a full success passes false, a
        // partial failure passes true.
        if (b) {
            Timber.d("jobFinished doSyncWithKey false")
            service.jobFinished(job, false)
        } else {
            Timber.d("jobFinished doSyncWithKey true")
            service.jobFinished(job, true)
        }
    }

    /**
     * An error from the zip itself is treated like a failed sync and asks for a reschedule.
     */
    private fun onSyncError(service: SyncJobService, job: JobParameters, @Suppress("UNUSED_PARAMETER") e: Throwable) {
        Timber.d("jobFinished doSyncWithKey throwable true")
        service.jobFinished(job, true)
    }

    /**
     * Emits the number of stored events and completes, or passes the read error on.
     */
    private fun getLocalEventsCount() = Observable.create<Int> { obs -> loadLocalEventsCount(this, obs) }

    /**
     * No scheduler is set here; the subscribeOn(io) in onStartJob applies because zip subscribes
     * to this source on that thread.
     */
    private fun loadLocalEventsCount(service: SyncJobService, obs: ObservableEmitter<Int>) {
        service.localAppEventDao.getEvents().map { countEvents(it) }
            .subscribe({
                onEventsCounted(obs, it)
            }, { ex ->
                onEventsCountError(obs, ex)
            })
    }

    private fun countEvents(list: List<LocalAppEvent>) = list.size
    private fun onEventsCounted(obs: ObservableEmitter<Int>, integer: Int) {
        Timber.d("getLocalEventsCount $integer")
        obs.onNext(integer)
        obs.onComplete()
    }

    /**
     * Unlike the sync callbacks, which hand obs false, a counting error is passed on through
     * obs.onError.
     */
    private fun onEventsCountError(obs: ObservableEmitter<Int>, ex: Throwable) {
        obs.onError(ex)
    }

    private fun getLocalLocationsCount() = Observable.create<Int> { obs -> loadLocalLocationsCount(this, obs) }

    private fun loadLocalLocationsCount(service: SyncJobService, obs: ObservableEmitter<Int>) {
        service.localLocationDao.locations().map { countLocations(it) }
            .subscribe({
                onLocationsCounted(obs, it)
            }, { ex ->
                onLocationsCountError(obs, ex)
            })
    }

    private fun countLocations(list: List<MaponLocation>) = list.size

    private fun onLocationsCounted(obs: ObservableEmitter<Int>, integer: Int) {
        Timber.d("getLocalLocationsCount $integer")
        obs.onNext(integer)
        obs.onComplete()
    }

    /**
     * Passing the error on makes the zip in onStartJob fail, which ends in onStartJobError.
     */
    private fun onLocationsCountError(obs: ObservableEmitter<Int>, ex: Throwable) {
        obs.onError(ex)
    }

    // Starts a sync only when there are stored locations or events
    override fun onStartJob(job: JobParameters?): Boolean {
        // A null job can never be finished later, so false reports that no work is pending.
        if (job == null) return false
        // Both counts are read at the same time and summed; for example, 0 locations and 2 events
        // give 2, which still starts a sync.
        Observable.zip(getLocalLocationsCount(), getLocalEventsCount(), { t1: Int, t2: Int ->
            sumCounts(t1, t2)
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ integer ->
                onCountsCombined(this, job, integer)
            }, { e ->
                onStartJobError(this, job, e)
            })
            .addTo(disposable)
        // The counts are still loading when this returns, so true is returned and jobFinished is
        // called later from checkCount, doSync or onStartJobError.
        return true
    }

    private fun sumCounts(t1: Int, t2: Int) = t1 + t2

    private fun onCountsCombined(service: SyncJobService, job: JobParameters, integer: Int) {
        service.checkCount(integer, job)
    }

    private fun onStartJobError(
        service: SyncJobService,
        job: JobParameters,
        @Suppress("UNUSED_PARAMETER") e: Throwable
    ) {
        // Failing to count the stored rows passes needsReschedule true, just as a failed sync does.
        Timber.d("jobFinished onStartJob true")
        service.jobFinished(job, true)
    }

    override fun onStopJob(job: JobParameters?): Boolean {
        // Clearing here drops every pending request and delete that was added to disposable, and
        // leaves it open for the next job.
        disposable.clear()
        // Returning true asks the dispatcher to run the job again later.
        return true
    }

    private fun sendEvents(
        list: List<LocalAppEvent>?,
        obs: ObservableEmitter<Boolean>,
        key: String
    ) {
        // A null list is handled like an empty one: nothing is sent and the result is true.
        if (list == null) {
            obs.onNext(true)
            obs.onComplete()
            Timber.d("sendEvents list empty")
            return
        }
        // Each stored event becomes an ApiEvent that holds its event and its ts wrapped in
        // ApiEvenData, and all of them go in one request together with the user's key.
        this.analyticsDao.sendEvents(
            EventRequest(list.map {
                ApiEvent(
                    it.event,
                    ApiEvenData(it.ts)
                )
            }), key
        )
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                onSendEventsResponse(this, obs, list, response)
            }, { e ->
                onSendEventsError(obs, e)
            })
            .addTo(disposable)
    }

    private fun onSendEventsResponse(service: SyncJobService, obs: ObservableEmitter<Boolean>, list: List<LocalAppEvent>, response: StatusResponse) {
        if (response.status == "success") {
            // Stored events are deleted only after the server reports success, and only those that
            // were sent.
            service.deleteEvents(list, obs)
        } else {
            Timber.d("sendEvents not success")

            obs.onNext(false)
            obs.onComplete()
        }
    }

    /**
     * A network error gives false, so the events stay stored and the job asks for a reschedule.
     */
    private fun onSendEventsError(obs: ObservableEmitter<Boolean>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
        Timber.d("sendEvents throwable")
        obs.onNext(false)
        obs.onComplete()
    }
}
