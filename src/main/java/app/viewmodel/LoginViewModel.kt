/*
 * Keeps the authorization from the first successful login in memory, so later login calls replay
 * it without contacting the client. It also publishes a loading flag around each real request.
 * Device registration is a separate call that builds its device info from fixed values plus the
 * running device's Build fields.
 */
package app.viewmodel

import android.os.Build
import androidx.lifecycle.ViewModel
import com.lanmenia.mapontracker.models.Authorization
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import mapon.network.AuthorizationClient
import mapon.network.DeviceInfo

class LoginViewModel internal constructor(private val authorizationDao: AuthorizationClient) : ViewModel() {

    private var authorization: Authorization? = null
    private val loading: BehaviorSubject<Boolean> = BehaviorSubject.create()

    fun authenticateDevice(key: String): Completable {
        val deviceInfo =
            DeviceInfo(208, Build.DEVICE, Build.VERSION.SDK_INT.toString(), "com.example.app")
        return authorizationDao.registerDevice(key = key, deviceInfo = deviceInfo)
    }

    fun isValidCredentials(email: String, pw: String): Boolean {
        // Only emptiness is checked, so a whitespace-only email or password still counts as valid.
        return (email.isNotEmpty()) && (pw.isNotEmpty())
    }

    fun getLoading(): BehaviorSubject<Boolean> {
        return loading
    }

    fun login(email: String, password: String): Observable<Authorization> {
        // A cached authorization is emitted at once, and the loading flag is left untouched.
        return authorization?.let {
            Observable.just(it)
        } ?: run {
            // Loading goes true as soon as login is called, before anything subscribes to the
            // returned Observable.
            loading.onNext(true)
            authorizationDao.login(email, password)
                .doOnNext {
                    // A result whose status is "failed" is still emitted downstream but is not
                    // cached, so the next call asks the client again.
                    authorization = if (it.status.contentEquals("failed")) {
                        null
                    } else {
                        it
                    }
                    loading.onNext(false)
                }
                .doOnError {
                    authorization = null
                    loading.onNext(false)
                }
        }
    }

}
