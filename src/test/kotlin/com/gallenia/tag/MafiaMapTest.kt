/*
 * Checks end to end that a mafia player's map fetches the civilians' positions from the test
 * server and draws them as circles in a GeoJSON source. The civilian joins and posts its location
 * through the raw HTTP API. The app joins the same game as mafia and opens the map. The test then
 * reads the "feed-source" features to check their position and radius, moves the camera, posts a
 * new position and advances the main looper so the map polls again.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.model.LocationPostRequest
import com.gallenia.tag.data.remote.GameApi
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MafiaMapTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun feedIsPolledAndDrawnAsCirclesAtTheCiviliansPositions() {
        val game = AppRule.createGame()
        val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
        // The civilian joins outside the app, so the app's only session is the mafia one opened
        // below.
        val civilian = api.join(game.gameId!!, JoinRequest(role = "civilian")).playerId!!
        api.postLocation(game.gameId!!, LocationPostRequest(civilian, 50.05, 14.27))

        app.openMap(compose) { join(game.gameId!!, "mafia", null, null, null, null) }.use { scenario ->
            compose.waitForText("Civilians visible: 1")
            val map = scenario.activity.shownMap()
            // Parses the source's GeoJSON again on each call, so later checks see the newest
            // polled data; with one civilian, feature 0 is that civilian.
            fun feed() = JsonParser.parseString(map.style!!.getSourceAs<GeoJsonSource>("feed-source")!!.geoJson)
                .asJsonObject.getAsJsonArray("features")[0].asJsonObject
            // GeoJSON orders a point as [lon, lat], so the posted lat 50.05 and lon 14.27 read
            // back as [14.27,50.05].
            assertEquals("[14.27,50.05]", feed().getAsJsonObject("geometry").get("coordinates").toString())
            assertEquals(75.0, feed().getAsJsonObject("properties").get("radiusMeters").asDouble, 0.0)

            // Fitting the play area moves the camera; the circles are rescaled to 75 m at that zoom.
            compose.onNodeWithText("Use boundary bounds").performClick()
            // Waits until the layer's circle-radius property is no longer the 20f it held before
            // the camera fit.
            compose.waitFor { map.style!!.getLayer("feed-circles")!!.properties["circle-radius"] != 20f }

            api.postLocation(game.gameId!!, LocationPostRequest(civilian, 50.052, 14.275))
            // Moves the Robolectric main looper clock 6 seconds ahead so any poll scheduled within
            // that time runs and fetches the moved civilian.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
            compose.waitFor { feed().getAsJsonObject("geometry").get("coordinates").toString() == "[14.275,50.052]" }
        }
    }
}
