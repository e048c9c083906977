/*
 * Registers a device and logs users in through AuthorizationService on a Retrofit instance from
 * this client's own Dagger NetworkComponent. The init block's inject call reads the lazy
 * component, so it is built during construction.
 */
package mapon.network

import api.AuthorizationService
import com.lanmenia.mapontracker.models.Authorization
import di.DaggerNetworkComponent
import di.NetworkComponent
import di.NetworkModule
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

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
     * Completes without a value. Like login, it builds a fresh service proxy and runs on the IO
     * scheduler once subscribed.
     */
    fun registerDevice(key: String, deviceInfo: DeviceInfo): Completable =
        networkComponent.retrofit()
            .create(AuthorizationService::class.java)
            .info(key, deviceInfo)
            .subscribeOn(Schedulers.io())

    /**
     * Emits the Authorization returned for these credentials. The request starts only when
     * something subscribes.
     */
    fun login(user: String, password: String): Observable<Authorization> =
        networkComponent.retrofit().create(AuthorizationService::class.java)
            .login(user, password)
            .subscribeOn(Schedulers.io())
}
