/*
 * Uploads location batches through LocationService on a Retrofit instance from this client's own
 * Dagger NetworkComponent. The init block's inject call reads the lazy component, so it is built
 * during construction.
 */
package mapon.network

import api.LocationService
import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import di.DaggerNetworkComponent
import di.NetworkComponent
import di.NetworkModule
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class LocationClient {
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
     * Builds a new service proxy on each call and sends the key with the request. The single
     * response is produced on the IO scheduler after subscription.
     */
    fun location(key: String, locationRequest: LocationRequest): Single<StatusResponse> =
        networkComponent.retrofit().create(LocationService::class.java)
            .location(key, locationRequest)
            .subscribeOn(Schedulers.io())
}
