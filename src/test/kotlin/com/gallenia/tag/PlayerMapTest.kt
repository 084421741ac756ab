/*
 * Drives a player's map through GPS fixes, tags, leaving, log upload and game end, and checks the
 * UI, notifications, the local session log and what reaches the server. The direct API client
 * reads the host's observer feed to confirm what the app reported. Timers are driven by advancing
 * the Robolectric main looper. The game-over test also waits on the real clock.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.model.LeaveRequest
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.service.LocationBroadcastService
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerMapTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Talks to the test server directly, outside the app, to read the host's view of the game.
     */
    private val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Advances the main looper's clock, then waits for Compose to settle, so countdowns and
     * delayed uploads appear in the UI.
     */
    private fun passSeconds(seconds: Long) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        compose.waitForIdle()
    }

    @Test
    fun leavingAndReenteringThePlayAreaIsLoggedNotifiedAndReported() {
        val game = AppRule.createGame()
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", "Ann", null, null) }.use { scenario ->
            val activity = scenario.activity
            // A fix inside the play area; Recenter should move the camera target to exactly this
            // point.
            activity.gpsFix(50.05, 14.27)
            compose.onNodeWithText("Recenter").performClick()
            assertEquals(LatLng(50.05, 14.27), activity.shownMap().cameraPosition.target)
            compose.onNodeWithText("Boundary alert").assertDoesNotExist()

            // Latitude 50.10 is outside the play area, so this fix triggers the alert, the
            // notification and an "exited" event.
            activity.gpsFix(50.10, 14.27)
            compose.onNodeWithText("Boundary alert").assertExists()
            // Only the player's own pin is drawn, titled "You", at the latest fix.
            assertEquals(listOf("You" to LatLng(50.10, 14.27)), activity.shownMap().markers.map { it.title to it.position })
            assertEquals(listOf("You left the play area"), context.notificationTitles())
            activity.gpsFix(50.05, 14.27)
            compose.onNodeWithText("Boundary alert").assertDoesNotExist()

            // The local log keeps both crossings in order, one exit and one re-entry.
            assertEquals(listOf("exited", "reentered"), AppGraph.sessionLog.readAll().map { it.eventType })
            // The report to the server is asynchronous, so the test waits until both events appear
            // in the observer feed.
            compose.waitFor { api.getObserverFeed(game.gameId!!, game.hostToken!!).boundaryEvents!!.size == 2 }
            val reported = api.getObserverFeed(game.gameId!!, game.hostToken!!).boundaryEvents!!
            assertEquals(listOf("exited", "reentered"), reported.map { it.eventType })
            // The exit is reported with the latitude of the fix that left the area.
            assertEquals(50.10, reported[0].lat!!, 1e-9)
        }
    }

    @Test
    fun tagWithCooldownCountsDownAndRespawnNowResumesPlay() {
        // With a cooldown above zero, a tag starts a respawn countdown instead of putting the
        // player out.
        val game = AppRule.createGame(cooldownSeconds = 60)
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            compose.onNodeWithText("Tag").performClick()
            compose.waitForText("Respawning — back in 0")
            compose.onNodeWithText("Tag").assertDoesNotExist()
            assertEquals(listOf("You've been tagged"), context.notificationTitles())
            // The tag is logged with the outcome "respawn" because the cooldown is above zero.
            assertEquals(listOf("respawn"), AppGraph.sessionLog.readAll().map { it.outcome })

            // The dev shortcut ends the countdown at once, so Tag comes back and no "Respawning"
            // text remains.
            compose.onNodeWithText("Dev: respawn now").performClick()
            compose.waitForText("Tag")
            compose.onNodeWithText("Respawning", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun tagWithoutCooldownIsOutAndLeaveGameTellsTheServer() {
        // With no cooldown, a tag puts the player out for good.
        val game = AppRule.createGame(cooldownSeconds = 0)
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            val playerId = AppGraph.repository.session()!!.playerId
            compose.onNodeWithText("Tag").performClick()
            compose.onNodeWithText("You're out").assertExists()
            compose.onNodeWithText("Respawning", substring = true).assertDoesNotExist()

            // More than one node reads "Leave game" at this point, so the last one is clicked.
            compose.onAllNodesWithText("Leave game").onLast().performClick()
            compose.waitForText("Choose your mode")
            compose.waitFor { AppGraph.repository.session() == null }
            // Leaving again through the raw API reports alreadyLeft, which shows the app already
            // sent the leave.
            assertEquals(true, api.postLeave(game.gameId!!, LeaveRequest(playerId)).alreadyLeft)
        }
    }

    @Test
    fun smsPlayerTextsBoundaryTagRespawnAndLeaveToTheGateway() {
        // The relay number given at creation is the SMS gateway that the sms-transport player
        // texts.
        val game = AppRule.createGame(cooldownSeconds = 60, relay = "+420111222333")
        val id = game.gameId!!
        app.openMap(compose) { join(id, "civilian", "sms", null, "+420111222333", null) }.use { scenario ->
            compose.onNodeWithText("Transport: SMS → +420111222333").assertExists()
            scenario.activity.gpsFix(50.10, 14.27)
            // An exit is texted as "<id> EXIT" with the coordinates to six decimals, sent to the
            // gateway number.
            assertEquals("$id EXIT 50.100000 14.270000", context.lastSentSms().text)
            assertEquals("+420111222333", context.lastSentSms().destinationAddress)

            compose.onNodeWithText("Tag").performClick()
            // With a 60-second cooldown the tag text carries RESPAWN rather than OUT.
            assertEquals("$id TAG RESPAWN", context.lastSentSms().text)
            compose.onNodeWithText("Dev: respawn now").performClick()
            assertEquals("$id RESPAWN", context.lastSentSms().text)
            compose.onNodeWithText("Tag").assertExists()

            compose.onAllNodesWithText("Leave game").onLast().performClick()
            compose.waitFor { AppGraph.repository.session() == null }
            assertEquals("$id LEFT", context.lastSentSms().text)
            // Nothing relays these texts in this test, so the server records no boundary event.
            assertTrue(api.getObserverFeed(id, game.hostToken!!).boundaryEvents!!.isEmpty())
        }
    }

    @Test
    fun syncNowUploadsThePendingLogAndDiagnosticsShowIt() {
        val game = AppRule.createGame(cooldownSeconds = 60)
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            compose.onNodeWithText("Tag").performClick()
            // Five seconds pass after the tag while the single log entry is still pending upload.
            passSeconds(5)
            compose.onNodeWithText("Pending upload: 1").assertExists()
            compose.onNodeWithText("Export Debug Logs").performClick()
            compose.onNodeWithText("Log entries: 1").assertExists()
            // Diagnostics show which server the app is using.
            compose.onNodeWithText("via ${AppRule.serverUrl}").assertExists()

            compose.onNodeWithText("Upload Pending Logs").performClick()
            compose.waitForText("Log entries: 0")
            compose.onNodeWithText("Pending upload", substring = true).assertDoesNotExist()
            assertTrue(AppGraph.sessionLog.readAll().isEmpty())
            compose.onNodeWithText("Export Debug Logs").performClick()
            // Once the log is empty, diagnostics no longer show a log entry count.
            compose.onNodeWithText("Log entries", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun gameOverOverlayLeadsToTheResults() {
        // A 3-second game, so the test can wait out its end.
        val game = AppRule.createGame(durationSeconds = 3)
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", "Ann", null, null) }.use {
            compose.onNodeWithText("Time left: 00:0", substring = true).assertExists()
            // Waits on the real clock until the server's end time, in epoch seconds, has passed.
            while (System.currentTimeMillis() / 1000 < game.endsAt!!) Thread.sleep(200)
            passSeconds(1)
            compose.onNodeWithText("Game over").assertExists()
            compose.onNodeWithText("Time left: 00:00").assertExists()

            // Drains earlier service stops, so the check below sees the stop made by this sync.
            while (shadowOf(context).nextStoppedService != null) Unit
            compose.onNodeWithText("Sync & see results").performClick()
            compose.waitForText("Ann · civilian (you)")
            compose.onNodeWithText("Game ${game.gameId} · ended").assertExists()
            // Nothing was logged during this game, so the sync reports zero entries of each kind.
            compose.onNodeWithText("Log synced: 0 new, 0 already known").assertExists()
            assertEquals(LocationBroadcastService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
            compose.onNodeWithText("Back to menu").performClick()
            // Back returns to the same map, which still shows the game-over overlay.
            compose.onNodeWithText("Game over").assertExists()
        }
    }
}
