/*
 * Retrofit POST to events: the key goes in the query, the EventRequest in the body, and one
 * StatusResponse comes back.
 */
package api

import com.lanmenia.mapontracker.models.events.EventRequest
import com.lanmenia.mapontracker.models.location.StatusResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface AnalyticsService {

    @POST("events")
    fun events(@Query("key") key: String, @Body request: EventRequest): Single<StatusResponse>
}
