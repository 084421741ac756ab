/*
 * Checks that a game joined before launch is offered on the start screen, that Resume opens its
 * map, and that Leave game forgets it. The session is written through the repository before the
 * activity starts. Leaving must both clear the stored session and stop the location broadcast
 * service.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.service.LocationBroadcastService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModeScreenTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun savedGameResumesToTheMapAndLeaveGameForgetsIt() {
        val game = AppRule.createGame()
        val graph = app.init()
        // Joining through the repository before launch stores the session that the start screen
        // reads as "Game in progress".
        runBlocking { graph.repository.join(game.gameId!!, "mafia", null, "Max", null, null) }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Game in progress").assertExists()
            // The entry is labelled with the game ID and the role passed to join.
            compose.onNodeWithText("${game.gameId} · mafia").assertExists()
            compose.onNodeWithText("Resume").performClick()
            compose.onNodeWithText("Civilians visible: 0").assertExists()
            compose.onNodeWithText("Back to menu").performClick()

            val application = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            // Drains every service stop already recorded, so the check after Leave game sees only
            // the stop that it causes.
            while (application.nextStoppedService != null) Unit
            compose.onNodeWithText("Leave game").performClick()
            compose.onNodeWithText("Game in progress").assertDoesNotExist()
            compose.onNodeWithText("Civilian").assertExists()
            assertNull(graph.repository.session())
            // Leaving stops the location broadcast service; this is the first stop recorded after
            // the drain.
            assertEquals(LocationBroadcastService::class.java.name, application.nextStoppedService.component!!.className)
        }
    }
}
