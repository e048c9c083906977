/*
 * Dagger component that gives one TrackingPrefs per component, built on the application Context,
 * so code using the same component shares that object.
 */
package di

import android.content.Context
import com.lanmenia.mapontracker.Application
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import preferences.TrackingPrefs

@Singleton
@Component(modules = [AppModule::class, TrackerPreferencesModule::class])
interface TrackerPreferencesComponent {
    fun inject(application: Application)

    fun trackerPreferences(): TrackingPrefs
}

@Module
class TrackerPreferencesModule {

    @Provides
    @Singleton
    fun trackerPreferences(context: Context) = TrackingPrefs(context)
}
