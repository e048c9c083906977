/*
 * Dagger component that opens locations.db through Room once per component and hands out its
 * LocalLocationDao.
 */
package di

import android.content.Context
import androidx.room.Room
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.room.location.LocalLocationDao
import com.lanmenia.mapontracker.room.location.LocationDatabase
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, LocationModule::class])
interface LocationComponent {
    fun inject(application: Application)

    fun localLocationDao(): LocalLocationDao
}

@Module
class LocationModule {

    @Provides
    @Singleton
    fun database(context: Context): LocationDatabase =
        Room.databaseBuilder(context, LocationDatabase::class.java, "locations.db").build()

    /**
     * Not scoped, so each request asks the shared database for its DAO again.
     */
    @Provides
    fun localLocationDao(database: LocationDatabase): LocalLocationDao = database.localLocationDao()
}
