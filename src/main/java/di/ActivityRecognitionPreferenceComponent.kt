/*
 * Dagger component that builds a SessionStore from the application Context. Being @Singleton, it
 * returns the same instance for each request made on one component.
 */
package di

import android.content.Context
import com.lanmenia.mapontracker.Application
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import preferences.SessionStore

@Singleton
@Component(modules = [AppModule::class, ActivityRecognitionPreferenceModule::class])
interface ActivityRecognitionPreferenceComponent {
    fun inject(application: Application)

    fun activityRecognitionPreferences(): SessionStore
}

@Module
class ActivityRecognitionPreferenceModule {

    @Provides
    @Singleton
    fun activityRecognitionPreferences(context: Context) = SessionStore(context)
}
