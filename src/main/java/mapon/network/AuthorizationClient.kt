package mapon.network

import api.AuthorizationService
import com.lanmenia.mapontracker.models.Authorization
import di.DaggerNetworkComponent
import di.NetworkComponent
import di.NetworkModule
import j7.a_2
import n6.b_2
import n6.i_2

/**
 * Each client builds its own component, which init builds through the inject call.
 */
class AuthorizationClient {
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
     * The key is sent along with the device details.
     */
    fun registerDevice(key: String, deviceInfo: DeviceInfo): b_2 =
        networkComponent.retrofit()
            .create(AuthorizationService::class.java)
            .info(key, deviceInfo)
            .g(a_2.b())

    /**
     * A new service proxy is created on each call; user and password go through unchanged.
     */
    fun login2(user: String, password: String): i_2<Authorization> =
        networkComponent.retrofit().create(AuthorizationService::class.java)
            .login(user, password)
            .S(a_2.b())
}
