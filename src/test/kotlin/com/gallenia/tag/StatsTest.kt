/*
 * Checks the results screen, hosted alone in a bare ComponentActivity. For an ended game it
 * uploads the local log, telling new entries apart from ones the server already has, then shows
 * game totals and each player. For a running game it says that results come later.
 */
package com.gallenia.tag

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.ui.screens.StatsScreen
import com.gallenia.tag.ui.theme.MafiaTagTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Hosts StatsScreen directly, without MainActivity's navigation.
     */
    private fun showStats() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { MafiaTagTheme { StatsScreen(onBack = {}) } }
    }

    @Test
    fun endedGameSyncsTheLogThenShowsEveryPlayer() {
        val game = AppRule.createGame(durationSeconds = 2)
        val graph = app.init()
        runBlocking { graph.repository.join(game.gameId!!, "civilian", "data", "Ann", null, null) }
        val now = System.currentTimeMillis() / 1000
        // One fix the server already has from the live post, one tag only in the log.
        val posted = graph.sessionLog.newEventId()
        runBlocking { graph.repository.postLocation(50.05, 14.27, posted) }
        graph.sessionLog.append(LogEntry(posted, "location", now, 50.05, 14.27, "data"))
        // This tag exists only in the log, so it is the one new entry in the sync.
        graph.sessionLog.append(LogEntry(graph.sessionLog.newEventId(), "tag", now, outcome = "respawn", message = "Tagged"))
        // Waits on the real clock until the server's end time has passed, so the screen treats the
        // game as ended.
        while (System.currentTimeMillis() / 1000 < game.endsAt!!) Thread.sleep(200)

        showStats()
        compose.waitForText("Log synced: 1 new, 1 already known")
        compose.onNodeWithText("Game ${game.gameId} · ended").assertExists()
        // The totals include both the posted location and the tag that was synced.
        compose.onNodeWithText("Locations 1 · Tags 1 · Boundaries 0").assertExists()
        compose.onNodeWithText("Ann · civilian (you)").assertExists()
        compose.onNodeWithText("Tags received: 1").assertExists()
        // A successful sync empties the local log.
        assertTrue(graph.sessionLog.readAll().isEmpty())
    }

    @Test
    fun runningGameShowsThatResultsComeAfterTheEnd() {
        val game = AppRule.createGame()
        val graph = app.init()
        runBlocking { graph.repository.join(game.gameId!!, "mafia", null, null, null, null) }

        showStats()
        compose.waitForText("Results become available after the game ends.")
        compose.onNodeWithText("Log synced: 0 new, 0 already known").assertExists()
        // No per-player "Tags received" line appears while the game is running.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("Tags received", substring = true)).fetchSemanticsNodes().size)
    }
}
