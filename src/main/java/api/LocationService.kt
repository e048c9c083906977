/*
 * Retrofit POST to locations: the key goes in the query, the LocationRequest in the body, and one
 * StatusResponse comes back.
 */
package api

import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface LocationService {

    @POST("locations")
    fun location(@Query("key") key: String, @Body request: LocationRequest): Single<StatusResponse>
}
