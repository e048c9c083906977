/*
 * Builds the factory that Android's ViewModelProvider calls. Each known class gets a new view
 * model with its dependency, and any other class throws IllegalArgumentException.
 */
package factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.LoginViewModel
import app.viewmodel.UserSettingsViewModel
import com.lanmenia.mapontracker.Application
import mapon.network.AuthorizationClient

object ViewModelFactoryProvider {

    fun create(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        // The match is on the exact class object, so a subclass of either view model is not
        // recognised; the result is cast back to T without a check.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
            LoginViewModel::class.java -> LoginViewModel(AuthorizationClient())
            UserSettingsViewModel::class.java -> UserSettingsViewModel(application.userComponent.userDao())
            else -> throw IllegalArgumentException("Unknown view model $modelClass")
        } as T
    }
}
