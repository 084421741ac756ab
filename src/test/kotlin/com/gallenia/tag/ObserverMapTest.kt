/*
 * Checks the observer's side of a game: on Resume, a relay queued while offline is forwarded, each
 * player and boundary event becomes a pin, the relay counters are shown and heartbeats are sent.
 * The app is pointed at a MockWebServer whose Recorder keeps the request paths. Other players are
 * set up through the raw API against the real test server.
 */
package com.gallenia.tag

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.model.BoundaryEventRequest
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.model.LocationPostRequest
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.data.sms.RelayPayload
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ObserverMapTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun observerMapFlushesRelaysShowsPinsAndCountersAndSendsHeartbeats() = MockWebServer().use { proxy ->
        val recorder = Recorder().also { proxy.dispatcher = it }
        // Must be set before init() so the app's graph is built with this backend; trimEnd removes
        // the trailing slash that url("") carries.
        System.setProperty("mafiatag.backend", proxy.url("").toString().trimEnd('/'))
        val graph = app.init()
        val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
        // The observer's game is created through the app's repository, so the stored session and
        // host token belong to this device.
        val id = runBlocking { graph.repository.createGameAndJoinAsObserver(60, 60, 3600, null, DefaultBoundary.polygon) }.gameId!!
        val ann = api.join(id, JoinRequest(role = "civilian", displayName = "Ann", phoneNumber = "+420777123456")).playerId!!
        val max = api.join(id, JoinRequest(role = "mafia")).playerId!!
        // The mafia player has no display name, so its pin is titled by the first 6 characters of
        // its player id (see the titles check).
        api.postLocation(id, LocationPostRequest(max, 50.045, 14.265))
        // Recorded on the server as an exit at 50.07, 14.27, which becomes the third pin.
        api.postBoundaryEvent(id, BoundaryEventRequest(ann, "exited", 50.07, 14.27))
        // Both permissions are granted before launch, so the activity finds them already held.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Game in progress").assertExists()
            // Ann's text came in while the server was out of reach.
            graph.relayQueue.enqueue(RelayPayload("r1", "location", id, "+420777123456", "e1", 50.05, 14.27))
            compose.onNodeWithText("Resume").performClick()
            compose.onNodeWithText(id).assertExists()
            compose.onNodeWithText("Share this Game ID with players").assertExists()
            compose.waitFor { graph.relayQueue.all().isEmpty() }

            val map = scenario.activity.shownMap()
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
            // The main looper was advanced 5 seconds first, so the feed has been polled; the three
            // pins are the civilian, the mafia player and the boundary event.
            compose.waitFor { map.markers.size == 3 }
            // Pins come in a fixed order: players first, named or by id prefix, then boundary
            // events, titled by their event type.
            assertEquals(listOf("Ann", max.take(6), "exited"), map.markers.map { it.title })
            assertEquals(listOf(LatLng(50.05, 14.27), LatLng(50.045, 14.265), LatLng(50.07, 14.27)), map.markers.map { it.position })

            compose.onNodeWithText("Export Debug Logs").performClick()
            compose.onNodeWithText("Relay: 0 in · 0 out · 0 queued").assertExists()
            // Advances the looper clock a full minute so that a scheduled heartbeat becomes due
            // and reaches the Recorder.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
            compose.waitFor { recorder.paths.contains("/games/$id/heartbeat") }
        }
    }
}
