package app.viewmodel

import android.os.Build
import androidx.lifecycle.ViewModel
import com.lanmenia.mapontracker.models.Authorization
import k7.a_2
import n6.b_2
import n6.i_2
import mapon.network.AuthorizationClient
import mapon.network.DeviceInfo

class LoginViewModel internal constructor(private val authorizationDao: AuthorizationClient) : ViewModel() {

    private var authorization: Authorization? = null
    private val loading: a_2<Boolean> = a_2.b0()

    fun authenticateDevice(key: String): b_2 {
        val deviceInfo =
            DeviceInfo(208, Build.DEVICE, Build.VERSION.SDK_INT.toString(), "com.example.app")
        return authorizationDao.registerDevice(authToken = key, deviceInfo = deviceInfo)
    }

    fun isValidCredentials(email: String, pw: String): Boolean {
        return (email.isNotEmpty()) && (pw.isNotEmpty())
    }

    fun getLoading(): a_2<Boolean> {
        return loading
    }

    fun login(email: String, password: String): i_2<Authorization> {
        // A stored authorization is returned without a network call, so later email and password
        // arguments are ignored until it is cleared.
        return authorization?.let {
            i_2.H(it)
        } ?: run {
            loading.e(true)
            authorizationDao.login(email, password)
                .w {
                    // A response with status "failed" is not kept, so the next login call asks the
                    // server again.
                    authorization = if (it.status.contentEquals("failed")) {
                        null
                    } else {
                        it
                    }
                    loading.e(false)
                }
                .u {
                    // This path also drops any stored authorization and clears the loading flag.
                    authorization = null
                    loading.e(false)
                }
        }
    }

}
