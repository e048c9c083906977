/*
 * Dagger component without AppModule, so it needs no Context. It injects the three network
 * clients, each of which receives this component's single Retrofit.
 */
package di

import com.google.gson.Gson
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import mapon.network.AnalyticsClient
import mapon.network.AuthorizationClient
import mapon.network.LocationClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
@Component(modules = [NetworkModule::class])
interface NetworkComponent {
    fun inject(client: AuthorizationClient)

    fun inject(client: LocationClient)

    fun inject(client: AnalyticsClient)

    fun retrofit(): Retrofit
}

/**
 * The call adapter lets service methods return RxJava 2 types, and Gson converts the bodies.
 * Retrofit rejects a base URL whose path does not end with "/".
 */
@Module
class NetworkModule {

    /**
     * The tracking server's address: the system property "tracker.url", else this machine.
     */
    @Provides
    @Singleton
    fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("tracker.url", "http://localhost:8089/"))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .build()
}
