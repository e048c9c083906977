/*
 * Posts analytics events through AnalyticsService on a Retrofit instance from this client's own
 * Dagger NetworkComponent. The component is lazy, but the init block's inject call reads it, so it
 * is built during construction.
 */
package mapon.network

import api.AnalyticsService
import com.lanmenia.mapontracker.models.events.EventRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import di.DaggerNetworkComponent
import di.NetworkComponent
import di.NetworkModule
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AnalyticsClient {
    private val networkComponent: NetworkComponent by lazy {
        DaggerNetworkComponent
            .builder()
            .networkModule(NetworkModule())
            .build()
    }

    init {
        networkComponent.inject(this)
    }

    /**
     * Creates a new service proxy on every call. subscribeOn moves the request onto the IO
     * scheduler once it is subscribed, and nothing is sent before that.
     */
    fun sendEvents(eventRequest: EventRequest, key: String): Single<StatusResponse> =
        networkComponent.retrofit().create(AnalyticsService::class.java)
            .events(key, eventRequest)
            .subscribeOn(Schedulers.io())
}
