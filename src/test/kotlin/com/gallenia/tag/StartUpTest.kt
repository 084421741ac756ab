/*
 * Checks the work the app does when it starts: forwarding relays queued earlier and uploading the
 * session log, which happens only once the game has ended. State is written through the graph
 * before the activity is launched.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.data.sms.RelayPayload
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))

    @Test
    fun queuedRelaysAreForwardedAtStart() {
        val graph = app.init()
        val id = runBlocking { graph.repository.createGameAndJoinAsObserver(60, 60, 3600, null, DefaultBoundary.polygon) }.gameId!!
        api.join(id, JoinRequest(role = "civilian", transport = "sms", phoneNumber = "+420777123456"))
        // One queued relay is from the registered SMS player, the other from a number that never
        // joined.
        graph.relayQueue.enqueue(RelayPayload("r1", "location", id, "+420777123456", "e1", 50.05, 14.27))
        graph.relayQueue.enqueue(RelayPayload("r2", "location", id, "+420999000999", "e2", 50.05, 14.27))

        ActivityScenario.launch(MainActivity::class.java).use {
            // Both payloads leave the queue, but only one counts as forwarded; the one from the
            // unknown number is dropped.
            compose.waitFor { graph.relayQueue.all().isEmpty() }
            compose.waitFor { graph.relayStats.forwarded == 1 }
            val player = runBlocking { graph.repository.fetchObserverFeed() }.players!!.single()
            assertEquals(50.05, player.lat!!, 1e-9)
        }
    }

    @Test
    fun logIsSyncedAtStartOnlyOnceTheGameHasEnded() {
        val game = AppRule.createGame(durationSeconds = 2)
        val graph = app.init()
        runBlocking { graph.repository.join(game.gameId!!, "civilian", "data", null, null, null) }
        // A tag is logged locally before the game ends, so there is something to sync.
        graph.sessionLog.append(LogEntry("t1", "tag", System.currentTimeMillis() / 1000, outcome = "out"))

        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Game in progress") }
        // While the game is still running, launching the app leaves the log untouched.
        assertEquals(1, graph.sessionLog.readAll().size)

        while (System.currentTimeMillis() / 1000 < game.endsAt!!) Thread.sleep(200)
        ActivityScenario.launch(MainActivity::class.java).use {
            // After the end time, a new launch uploads the log and empties it.
            compose.waitFor { graph.sessionLog.readAll().isEmpty() }
        }
        val stats = runBlocking { graph.repository.fetchStats() }
        // The server now counts the one uploaded tag.
        assertEquals(1, stats.counts!!.tagEvents)
    }
}
