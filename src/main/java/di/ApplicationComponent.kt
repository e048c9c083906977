/*
 * Dagger component over AppModule alone; all it can do is inject the Application.
 */
package di

import com.lanmenia.mapontracker.Application
import dagger.Component

@Component(modules = [AppModule::class])
interface ApplicationComponent {
    fun inject(application: Application)
}
