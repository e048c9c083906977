/*
 * Two Retrofit calls: login posts email and password as form fields and emits an Authorization,
 * while info posts a DeviceInfo body under the key query parameter and completes without reading a
 * body.
 */
package api

import com.lanmenia.mapontracker.models.Authorization
import io.reactivex.Completable
import io.reactivex.Observable
import mapon.network.DeviceInfo
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthorizationService {

    /**
     * password is the MD5 of what the user typed.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") user: String, @Field("password") password: String): Observable<Authorization>

    @POST("device")
    fun info(@Query("key") key: String, @Body deviceInfo: DeviceInfo): Completable
}
