/*
 * Runs the authorization, location and analytics clients against the tracking server that
 * trackingServer() provides, then reads back what that server stored. A key comes only from a
 * login with the MD5 hash of the right password. Device, location and event uploads are stored
 * only under such a key. A wrong key still gets an answer but leaves the stores unchanged.
 */
package mapon.network

import com.lanmenia.mapontracker.AppTest
import com.lanmenia.mapontracker.models.events.ApiEvenData
import com.lanmenia.mapontracker.models.events.ApiEvent
import com.lanmenia.mapontracker.models.events.EventRequest
import com.lanmenia.mapontracker.models.location.LocationRequest
import com.lanmenia.mapontracker.room.location.MaponLocation
import com.lanmenia.mapontracker.utils.md5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientsTest : AppTest() {

    @Test
    fun loginGivesKeyOnlyForRightPasswordAndDeviceNeedsIssuedKey() {
        val server = trackingServer()
        val client = AuthorizationClient()

        // The client is given the MD5 of the password, not the password itself.
        val authorization = client.login(EMAIL, PASSWORD.md5()).blockingFirst()
        assertEquals("success", authorization.status)
        assertTrue(!authorization.key.isNullOrEmpty())

        val refused = client.login(EMAIL, "wrong".md5()).blockingFirst()
        assertEquals("failed", refused.status)
        assertNull(refused.key)

        // The device is stored under the email the key was issued for, though the call passes only
        // the key.
        client.registerDevice(authorization.key!!, DeviceInfo(208, "phone", "35", "com.example.app")).blockingAwait()
        assertEquals("phone", server.devices.single()["device"].asString)
        assertEquals(EMAIL, server.devices.single()["email"].asString)

        // blockingAwait returns without error for an unknown key, so only the unchanged device
        // count shows the refusal.
        client.registerDevice("unknown", DeviceInfo(208, "phone", "35", "x")).blockingAwait()
        assertEquals(1, server.devices.size)
    }

    @Test
    fun locationsAndEventsAreStoredOnlyWithIssuedKey() {
        val server = trackingServer()
        val key = AuthorizationClient().login(EMAIL, PASSWORD.md5()).blockingFirst().key!!
        // As the assertions below read back, the first two arguments become lat and lng and the
        // last one becomes timestamp. The stores keep the upload order.
        val fixes = listOf(MaponLocation(56.95, 24.1, 5f, 1f, 0f, 10.0, 1_700_000_000),
            MaponLocation(56.96, 24.2, 6f, 2f, 10f, 11.0, 1_700_000_005))
        val events = EventRequest(listOf(ApiEvent("start", ApiEvenData(1_700_000_001)), ApiEvent("gps-on", ApiEvenData(1_700_000_002))))

        assertEquals("success", LocationClient().location(key, LocationRequest(fixes)).blockingGet().status)
        assertEquals("success", AnalyticsClient().sendEvents(events, key).blockingGet().status)
        assertEquals(listOf(56.95, 56.96), server.locations.map { it["lat"].asDouble })
        assertEquals(listOf(24.1, 24.2), server.locations.map { it["lng"].asDouble })
        assertEquals(listOf(1_700_000_000L, 1_700_000_005L), server.locations.map { it["timestamp"].asLong })
        assertEquals(listOf("start", "gps-on"), server.events.map { it["name"].asString })
        assertEquals(listOf(1_700_000_001L, 1_700_000_002L), server.events.map { it["data"].asJsonObject["timestamp"].asLong })

        assertEquals("failed", LocationClient().location("wrong", LocationRequest(fixes)).blockingGet().status)
        assertEquals("failed", AnalyticsClient().sendEvents(events, "wrong").blockingGet().status)
        // Still two of each: the refused uploads added nothing.
        assertEquals(2, server.locations.size)
        assertEquals(2, server.events.size)
    }
}
