/*
 * Exercises HttpRequestController's response handling by sending SdkRequests through
 * NetworkClient.getInstance() to a MockWebServer that is started fresh for each test. Each test
 * queues canned responses in order and sends with send(), which polls the main looper until the
 * callback hands over an HttpResponse. It then checks the error code, the status or what the
 * server received. The before and after methods point the client at this server and then away from
 * it, so no test reaches another test's server.
 */
package app.http

import android.content.Context
import app.callback.ResponseCallback
import app.network.SdkRequest
import app.network.SdkResponse
import com.lanmenia.mapontracker.AppTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import response.HttpResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * HttpRequestController's rules, through NetworkClient as the SDK uses it.
 */
class HttpRequestControllerTest : AppTest() {
    private val server = MockWebServer()

    @Before
    fun pointClientAtServer() {
        server.start()
        // The client's paths such as "/job" are joined onto this base, so the trailing slash of
        // the server URL is trimmed off.
        System.setProperty("lokalise.ota.url", server.url("").toString().trimEnd('/'))
        NetworkClient.getInstance().addEnvironment("Production", "unused")
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Points clients made later at a local port this test never serves, so none of them
        // reaches the stopped server.
        System.setProperty("lokalise.ota.url", "http://127.0.0.1:9")
    }

    private fun send(request: SdkRequest): HttpResponse {
        var result: HttpResponse? = null
        NetworkClient.getInstance().enqueue(request, object : ResponseCallback<Map<*, *>>() {
            override fun onResponse(request: SdkRequest, response: SdkResponse<Map<*, *>>) {
                result = response.httpResponse
            }
        })
        // waitUntil runs the main looper between its checks, so a callback posted there can run.
        // After 30 s without a result it throws instead of returning null.
        waitUntil(30) { result != null }
        return result!!
    }

    /**
     * A null argument leaves the SdkRequest's own retry count or delay in place; only the values a
     * test passes are overridden.
     */
    private fun request(method: SdkRequest.Method = SdkRequest.Method.GET, retries: Int? = null, delay: Int? = null) =
        object : SdkRequest("test", method, "/job", mapOf("a" to "1"), Map::class.java) {
            override fun getRetries() = retries ?: super.getRetries()
            override fun getDelay() = delay ?: super.getDelay()
        }

    @Test
    fun errorCodeComesFromBodyElseFromNon200Status() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("{\"error\":{\"code\":1234,\"message\":\"broken\"}}"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(200).setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(1234, send(request()).errorCode)
        assertEquals(404, send(request()).errorCode)
        assertEquals(-1, send(request()).errorCode)
        assertEquals(503, send(request()).errorCode)
    }

    @Test
    fun acceptedWithRequestKeyIsAskedAgainAsGetWithOnlyTheKey() {
        server.enqueue(MockResponse().setResponseCode(202).setBody("{\"request_key\":\"abc\"}"))
        server.enqueue(MockResponse().setResponseCode(200).setBody("{\"done\":true}"))
        val response = send(request(SdkRequest.Method.POST))
        assertEquals(200, response.statusCode)
        // The first request keeps its POST. The 202's request_key then comes back as the only
        // query parameter of a GET, without the original a=1.
        assertEquals("POST", server.takeRequest().method)
        val poll = server.takeRequest()
        assertEquals("GET", poll.method)
        assertEquals("/job?request_key=abc", poll.path)
    }

    @Test
    fun clockErrorsSyncFromDateHeaderOnceAndRetryOnce() {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val serverTime = Date(System.currentTimeMillis() + 1_000_000)
        repeat(2) {
            server.enqueue(MockResponse().setBody("{\"error\":{\"code\":1104}}").setHeader("Date", format.format(serverTime)))
        }
        server.enqueue(MockResponse().setBody("{}"))
        // Both 1104 replies carry a Date header 1,000,000 ms ahead. The controller syncs and asks
        // again only once, so the server sees exactly two requests. The second 1104 is returned,
        // and the third queued response is never taken.
        assertEquals(1104, send(request()).errorCode)
        assertEquals(2, server.requestCount)
        val offset = app.getSharedPreferences("http_controller", Context.MODE_PRIVATE).getLong("time_offset", 0)
        // The stored time_offset must fall between 958,000 and 961,000 ms, which is below the
        // 1,000,000 ms skew set in the header.
        assertTrue("offset $offset", offset in 958_000L..961_000L)
    }

    @Test
    fun readTimeoutRetriesWithLongerTimeoutAndGives408AfterFive() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(200, send(request()).statusCode)
        server.takeRequest()
        // NO_RESPONSE makes the first attempt time out. The retry that succeeds carries X-Retry 1.
        assertEquals("1", server.takeRequest().getHeader("X-Retry"))

        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // With retries already at 5, one further request (the server's third) times out and the
        // controller answers 408 instead of trying again. The request count of 3 shows there was
        // no fourth attempt.
        assertEquals(408, send(request(retries = 5)).errorCode)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun delayAboveFortyGives408WithoutConnecting() {
        // A delay of 41, just over 40, ends in 408 before any connection is made, so the server
        // counts no request.
        assertEquals(408, send(request(delay = 41)).errorCode)
        assertEquals(0, server.requestCount)
    }
}
