package com.lanmenia.mapontracker.services

import b7.f_2
import com.firebase.jobdispatcher.p_2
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
import n6.i_2
import n6.j_2
import mapon.network.AnalyticsClient
import mapon.network.LocationClient
import r6.b_2
import s1.c_2
import schedulers.observeForUISingle

class SyncJobService : p_2() {

    private val localLocationDao: LocalLocationDao by lazy { (application as com.lanmenia.mapontracker.Application).locationComponent.localLocationDao() }
    private val localAppEventDao: LocalAppEventDao by lazy { (application as com.lanmenia.mapontracker.Application).eventComponent.localAppEventDao() }
    private val userDao: UserDao by lazy { (application as com.lanmenia.mapontracker.Application).userComponent.userDao() }
    private val locationNetworkDao: LocationClient by lazy { LocationClient() }
    private val analyticsDao: AnalyticsClient by lazy { (application as com.lanmenia.mapontracker.Application).sharedComponent }

    /**
     * All sync subscriptions are collected here so d can dispose of them together.
     */
    private val disposable = b_2()

    private fun sendLocationBatch(asd: List<MaponLocation>, key: String) =
        i_2.o<Boolean> { obs -> requestSendLocations(this, key, asd, obs) }

    /**
     * LocationRequest receives a new mutable list built from the batch.
     */
    private fun requestSendLocations(service: SyncJobService, key: String, batch: List<MaponLocation>, obs: j_2<Boolean>) =
        service.locationNetworkDao
            .location(key, LocationRequest(batch.toMutableList()))
            .n(j7.a_2.b())
            .l({ response ->
                onLocationsSent(service, batch, obs, response)
            }, { e1 ->
                onLocationsSendError(obs, e1)
            })
            .addTo(service.disposable)

    // Sent locations are removed locally only after the server confirms them
    private fun onLocationsSent(
        service: SyncJobService,
        batch: List<MaponLocation>,
        obs: j_2<Boolean>,
        response: StatusResponse
    ) {
        // Only the exact status "success" lets the batch be deleted. Any other status leaves its
        // rows stored and hands obs false.
        if (response.status == "success") {
            service.deleteLocations2(batch, obs)
        } else {
            obs.e(false)
            obs.b()
        }
    }

    private fun onLocationsSendError(
        obs: j_2<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        e: Throwable
    ) {
        // A network error also keeps the batch's rows stored.
        obs.e(false)
        obs.b()
    }

    private fun syncEvents2(key: String) = i_2.o<Boolean> { obs -> requestEvents(this, key, obs) }

    private fun requestEvents(service: SyncJobService, key: String, obs: j_2<Boolean>) =
        service.localAppEventDao.getEvents().o().S(j7.a_2.b())
            .P({ list ->
                onEventsLoaded(service, obs, key, list)
            }, { e ->
                onEventsError(obs, e)
            })

    private fun onEventsLoaded(service: SyncJobService, obs: j_2<Boolean>, key: String, list: List<LocalAppEvent>) {
        if (list.isNotEmpty()) {
            g9.a_2.a("syncEvents sending")
            service.sendEvents2(list, obs, key)
        } else {
            // Having no stored events counts as success.
            g9.a_2.a("syncEvents list empty")
            obs.e(true)
            obs.b()
        }
    }

    private fun onEventsError(obs: j_2<Boolean>, throwable: Throwable) {
        g9.a_2.a("syncEvents throwable ${throwable.message}")
        obs.e(false)
        obs.b()
    }

    private fun syncLocations2(key: String) = i_2.o<Boolean> { obs -> requestSyncLocations(this, key, obs) }

    // Stored locations are sent in batches of 100; the result is true only if every batch succeeded
    private fun requestSyncLocations(service: SyncJobService, key: String, obs: j_2<Boolean>) =
        service.localLocationDao.locations()
            .n(j7.a_2.b())
            .h { it }
            .f(100)
            .z { sendLocationBatchForKey(service, key, it) }
            .V()
            .k(q6.a_2.a())
            .l({ list ->
                onSyncLocationsResult(obs, list)
            }, { throwable ->
                onSyncLocationsError(obs, throwable)
            })
            .addTo(service.disposable)

    private fun sendLocationBatchForKey(
        service: SyncJobService,
        key: String,
        it: List<MaponLocation>
    ): i_2<Boolean> = service.sendLocationBatch(it, key)

    private fun onSyncLocationsResult(obs: j_2<Boolean>, list: List<Boolean>) {
        obs.e(
            if (list.isNotEmpty()) {
                // A batch counts only if it returned true. For example, results [true, false,
                // true] give 2 of 3, so the result is false. No batches at all means nothing was
                // stored, so the result is true.
                val size = list.filter { it }.size
                size == list.size
            } else {
                true
            }
        )
        obs.b()
    }

    private fun onSyncLocationsError(
        obs: j_2<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        throwable: Throwable
    ) {
        obs.e(false)
        obs.b()
    }

    private fun checkCount2(count: Int?, job: c_2) {
        if (count == null) return
        // The count is stored locations plus stored events. For example, 3 locations and 0 events
        // give 3 and start a sync, while 0 and 0 end at once with false.
        if (count > 0) {
            doSync(job)
        } else {
            g9.a_2.a("jobFinished checkCount false")
            // With nothing stored there is nothing to sync, so b gets false.
            b(job, false)
        }
    }

    private fun deleteEvents2(obs: j_2<Boolean>) =
        f_2 { localAppEventDao.deleteAll() }
            .n(j7.a_2.b())
            .l({
                onEventsDeleted(obs, it)
            }, { throwable ->
                onEventsDeleteError(obs, throwable)
            })
            .addTo(disposable)

    private fun onEventsDeleted(obs: j_2<Boolean>, @Suppress("UNUSED_PARAMETER") u: Unit) {
        obs.e(true)
        obs.b()
    }

    private fun onEventsDeleteError(
        obs: j_2<Boolean>,
        @Suppress("UNUSED_PARAMETER")
        throwable: Throwable
    ) {
        obs.e(false)
        obs.b()
    }

    /**
     * Only the rows of the confirmed batch are deleted, so rows in other batches stay stored if
     * those batches fail.
     */
    private fun deleteLocations2(list: List<MaponLocation>, obs: j_2<Boolean>) =
        f_2 { deleteLocationRows(this, list) }
            .n(j7.a_2.b())
            .l({
                onLocationsDeleted(obs, it)
            }, { throwable ->
                onLocationsDeleteError(obs, throwable)
            })
            .addTo(disposable)

    /**
     * deleteThese receives a new mutable list built from the batch.
     */
    private fun deleteLocationRows(service: SyncJobService, list: List<MaponLocation>) =
        service.localLocationDao.deleteThese(list.toMutableList())

    private fun onLocationsDeleted(obs: j_2<Boolean>, @Suppress("UNUSED_PARAMETER") u: Unit) {
        obs.e(true)
        obs.b()
    }

    private fun onLocationsDeleteError(obs: j_2<Boolean>, @Suppress("UNUSED_PARAMETER") throwable: Throwable) {
        obs.e(false)
        obs.b()
    }

    private fun doSync(job: c_2) =
        userDao.users()
            .n(j7.a_2.b())
            .c(observeForUISingle())
            .l({ list ->
                onUsersLoaded(this, job, list)
            }, { throwable ->
                onUsersError(this, job, throwable)
            })
            .addTo(disposable)

    private fun onUsersLoaded(service: SyncJobService, job: c_2, list: List<User>) {
        if (list.isNotEmpty()) {
            // Only the first user's key is used for syncing.
            service.doSyncWithKey2(list[0].key, job)
        } else {
            g9.a_2.a("userList is empty, jobFinished doSync false")
            service.b(job, false)
        }
    }

    // Without a user there is nothing to sync, so the job is not rescheduled
    private fun onUsersError(service: SyncJobService, job: c_2, throwable: Throwable) {
        g9.a_2.a("jobFinished doSync false")
        service.b(job, false)
    }

    private fun doSyncWithKey2(key: String, job: c_2) {
        // Locations and events sync side by side under the same key. The combined result is true
        // only when both parts are true.
        i_2.Y(syncLocations2(key), syncEvents2(key), { t1: Boolean, t2: Boolean -> combineResults(t1, t2) })
            .S(j7.a_2.b())
            .J(q6.a_2.a())
            .P({ b ->
                onSyncResult(this, job, b)
            }, { e ->
                onSyncError(this, job, e)
            })
            .addTo(disposable)
    }

    /**
     * A failure on either side makes the whole sync count as failed.
     */
    private fun combineResults(t1: Boolean, t2: Boolean) = t1 && t2

    // The job is rescheduled only when part of the sync failed
    private fun onSyncResult(service: SyncJobService, job: c_2, b: Boolean) {
        // b gets the opposite of the sync result: a full success passes false, a partial failure
        // passes true.
        if (b) {
            g9.a_2.a("jobFinished doSyncWithKey false")
            service.b(job, false)
        } else {
            g9.a_2.a("jobFinished doSyncWithKey true")
            service.b(job, true)
        }
    }

    /**
     * An error in the combined sync is handled like a partial failure and passes true.
     */
    private fun onSyncError(service: SyncJobService, job: c_2, @Suppress("UNUSED_PARAMETER") e: Throwable) {
        g9.a_2.a("jobFinished doSyncWithKey throwable true")
        service.b(job, true)
    }

    private fun getLocalEventsCount2() = i_2.o<Int> { obs -> loadLocalEventsCount(this, obs) }

    private fun loadLocalEventsCount(service: SyncJobService, obs: j_2<Int>) {
        service.localAppEventDao.getEvents().j { countEvents(it) }
            .l({
                onEventsCounted(obs, it)
            }, { ex ->
                onEventsCountError(obs, ex)
            })
    }

    private fun countEvents(list: List<LocalAppEvent>) = list.size
    private fun onEventsCounted(obs: j_2<Int>, integer: Int) {
        g9.a_2.a("getLocalEventsCount $integer")
        obs.e(integer)
        obs.b()
    }

    /**
     * Unlike the sync callbacks, which hand obs false, a counting error is passed on through
     * obs.a.
     */
    private fun onEventsCountError(obs: j_2<Int>, ex: Throwable) {
        obs.a(ex)
    }

    private fun getLocalLocationsCount2() = i_2.o<Int> { obs -> loadLocalLocationsCount(this, obs) }

    private fun loadLocalLocationsCount(service: SyncJobService, obs: j_2<Int>) {
        service.localLocationDao.locations().j { countLocations(it) }
            .l({
                onLocationsCounted(obs, it)
            }, { ex ->
                onLocationsCountError(obs, ex)
            })
    }

    private fun countLocations(list: List<MaponLocation>) = list.size

    private fun onLocationsCounted(obs: j_2<Int>, integer: Int) {
        g9.a_2.a("getLocalLocationsCount $integer")
        obs.e(integer)
        obs.b()
    }

    private fun onLocationsCountError(obs: j_2<Int>, ex: Throwable) {
        obs.a(ex)
    }

    // Starts a sync only when there are stored locations or events
    override fun c(job: c_2?): Boolean {
        // A null job starts nothing and returns false.
        if (job == null) return false
        i_2.Y(getLocalLocationsCount2(), getLocalEventsCount2(), { t1: Int, t2: Int ->
            sumCounts(t1, t2)
        })
            .S(j7.a_2.b())
            .J(q6.a_2.a())
            .P({ integer ->
                onCountsCombined(this, job, integer)
            }, { e ->
                onStartJobError(this, job, e)
            })
            .addTo(disposable)
        // The counts are still loading when this returns, so true is returned and b is called
        // later from checkCount2, doSync or onStartJobError.
        return true
    }

    private fun sumCounts(t1: Int, t2: Int) = t1 + t2

    private fun onCountsCombined(service: SyncJobService, job: c_2, integer: Int) {
        service.checkCount2(integer, job)
    }

    private fun onStartJobError(
        service: SyncJobService,
        job: c_2,
        @Suppress("UNUSED_PARAMETER") e: Throwable
    ) {
        // Failing to count the stored rows passes true to b, just as a failed sync does.
        g9.a_2.a("jobFinished onStartJob true")
        service.b(job, true)
    }

    override fun d(job: c_2?): Boolean {
        // Disposing here drops every pending request and delete that was added to disposable.
        disposable.d()
        return true
    }

    private fun sendEvents2(
        list: List<LocalAppEvent>?,
        obs: j_2<Boolean>,
        key: String
    ) {
        // A null list counts as success with nothing to send.
        if (list == null) {
            obs.e(true)
            obs.b()
            g9.a_2.a("sendEvents list empty")
            return
        }
        this.analyticsDao.sendEvents(
            EventRequest(list.map {
                ApiEvent(
                    it.event,
                    ApiEvenData(it.ts)
                )
            }), key
        )
            .n(j7.a_2.b())
            .l({ response ->
                onSendEventsResponse(this, obs, response)
            }, { e ->
                onSendEventsError(obs, e)
            })
            .addTo(disposable)
    }

    private fun onSendEventsResponse(service: SyncJobService, obs: j_2<Boolean>, response: StatusResponse) {
        if (response.status == "success") {
            // Stored events are cleared only after the server reports success. deleteEvents2 calls
            // deleteAll rather than deleting just the list that was sent.
            service.deleteEvents2(obs)
        } else {
            g9.a_2.a("sendEvents not success")

            obs.e(false)
            obs.b()
        }
    }

    private fun onSendEventsError(obs: j_2<Boolean>, @Suppress("UNUSED_PARAMETER") e: Throwable) {
        g9.a_2.a("sendEvents throwable")
        obs.e(false)
        obs.b()
    }
}
