package mapon.network

import api.LocationService
import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import di.DaggerNetworkComponent
import di.NetworkComponent
import di.NetworkModule
import j7.a_2
import n6.p_2

class LocationClient {
    /**
     * Each client builds its own component; reading it in init builds it during construction.
     */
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
     * A new service proxy is created from the component's Retrofit on every call.
     */
    fun sendLocation(key: String, locationRequest: LocationRequest): p_2<StatusResponse> =
        networkComponent.retrofit().create(LocationService::class.java)
            .location(key, locationRequest)
            .n(a_2.b())
}
