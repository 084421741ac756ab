package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallenia.tag.data.model.BoundaryEventRequest
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.model.LocationPostRequest
import com.gallenia.tag.data.remote.GameApi
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObserverMapTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun observerSeesTheGameIdPlayerPinsBoundaryPinsAndRelayCounters() {
        val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
        var gameId = ""
        var max = ""
        app.openMap(compose) {
            gameId = createGameAndJoinAsObserver(60, 60, 3600, "+420111222333", DefaultBoundary.polygon).gameId!!
            val ann = api.join(gameId, JoinRequest(role = "civilian", displayName = "Ann")).playerId!!
            max = api.join(gameId, JoinRequest(role = "mafia")).playerId!!
            api.postLocation(gameId, LocationPostRequest(ann, 50.05, 14.27))
            api.postLocation(gameId, LocationPostRequest(max, 50.045, 14.265))
            api.postBoundaryEvent(gameId, BoundaryEventRequest(ann, "exited", 50.07, 14.27))
        }.use { scenario ->
            compose.onNodeWithText(gameId).assertExists()
            compose.onNodeWithText("Share this Game ID with players").assertExists()
            val map = scenario.activity.shownMap()
            compose.waitFor { map.markers.size == 3 }
            assertEquals(listOf("Ann", max.take(6), "exited"), map.markers.map { it.title })
            assertEquals(LatLng(50.07, 14.27), map.markers[2].position)
            assertEquals(LatLng(50.05, 14.27), map.markers[0].position)

            compose.onNodeWithText("Export Debug Logs").performClick()
            compose.onNodeWithText("Relay: 0 in · 0 out · 0 queued").assertExists()
        }
    }
}
