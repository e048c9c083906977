/*
 * Dagger component that opens users.db through Room and keeps that UserDatabase as long as the
 * component lives. It hands out the UserDao, fetched again from that database on each request.
 */
package di

import android.content.Context
import androidx.room.Room
import com.lanmenia.mapontracker.Application
import com.lanmenia.mapontracker.room.user.UserDao
import com.lanmenia.mapontracker.room.user.UserDatabase
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, UserModule::class])
interface UserComponent {
    fun inject(application: Application)

    fun userDao(): UserDao
}

@Module
class UserModule {

    @Provides
    @Singleton
    fun database(context: Context): UserDatabase =
        Room.databaseBuilder(context, UserDatabase::class.java, "users.db").build()

    @Provides
    fun userDao(database: UserDatabase): UserDao = database.userDao()
}
