/*
 * Checks the offline map status on a player's map: saving a small play area reaches "ready" and
 * stays ready after leaving and resuming. An area that is too large is refused with a tile-limit
 * message. The refused area still shows as not saved on the next map.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.remote.GameApi
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineMapTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun savedAreaIsReadyAndStaysSavedForTheNextMap() {
        val game = AppRule.createGame()
        // Joins as a civilian with the "data" transport; the new map starts with its area not yet
        // saved.
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            compose.waitForText("Offline map: not saved")
            compose.onNodeWithText("Retry saving offline map").performClick()
            compose.waitForText("Offline map: ready")
            compose.onNodeWithText("Back to menu").performClick()
            compose.onNodeWithText("Resume").performClick()
            // The saved state outlives this map: after Back and Resume the new map shows it as
            // ready, with no retry button.
            compose.waitForText("Offline map: ready")
            compose.onNodeWithText("Retry saving offline map").assertDoesNotExist()
        }
    }

    @Test
    fun areaOverTheTileLimitIsNotSaved() {
        // This square covers 0.6 degrees of longitude by 0.5 degrees of latitude, far larger than
        // the default game area, so saving it needs more than the 6000-tile limit shown below.
        val wide = JsonParser.parseString(
            """{"type":"Polygon","coordinates":[[[14.0,49.8],[14.6,49.8],[14.6,50.3],[14.0,50.3],[14.0,49.8]]]}""",
        )
        // Created through the raw API so that the game's boundary is the wide polygon above.
        val game = GameApi(OkHttpClient(), listOf(AppRule.serverUrl)).createGame(CreateGameRequest(60, 60, 3600, wide))
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            compose.waitForText("Offline map: not saved")
            compose.onNodeWithText("Retry saving offline map").performClick()
            compose.waitForText("Area needs more than 6000 tiles — pick a smaller play area")
            compose.onNodeWithText("Offline map: not saved").assertExists()
            // The refused area's region is left behind, but the next map does not count it as saved.
            compose.onNodeWithText("Back to menu").performClick()
            compose.onNodeWithText("Resume").performClick()
            compose.waitForText("Offline map: not saved")
            // The retry button is still offered, since the area counts as unsaved.
            compose.onNodeWithText("Retry saving offline map").assertExists()
        }
    }
}
