/*
 * Hands the Application to any component that needs a Context; it is always that same object.
 */
package di

import android.content.Context
import com.lanmenia.mapontracker.Application
import dagger.Module
import dagger.Provides

@Module
class AppModule(private val application: Application) {

    @Provides
    fun context(): Context = application
}
