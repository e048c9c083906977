/*
 * Dagger component that opens the event database from the file events.db through Room and exposes
 * its LocalAppEventDao.
 */
package di

import android.content.Context
import androidx.room.Room
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.room.app_event.EventDatabase
import com.lanmenia.mapontracker.room.app_event.LocalAppEventDao
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, EventModule::class])
interface EventComponent {
    fun inject(application: Application)

    fun localAppEventDao(): LocalAppEventDao
}

@Module
class EventModule {

    @Provides
    @Singleton
    fun database(context: Context): EventDatabase =
        Room.databaseBuilder(context, EventDatabase::class.java, "events.db").build()

    /**
     * Unscoped: each request calls eventDao again on that one database.
     */
    @Provides
    fun localAppEventDao(database: EventDatabase): LocalAppEventDao = database.eventDao()
}
