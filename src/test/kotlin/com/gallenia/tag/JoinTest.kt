/*
 * Joins games through MainActivity's Civilian and Mafia screens, against a game AppRule creates,
 * and checks either the saved session or the error left on screen. The compose rule is empty, so
 * each test launches the activity itself through openJoin. openJoin closes the scenario when its
 * body returns.
 */
package com.gallenia.tag

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Picks the mode button first, so the body always starts on that mode's join form.
     */
    private fun openJoin(mode: String, test: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.onNodeWithText(mode).performClick()
        test()
    }

    @Test
    fun civilianJoinsOverDataAndOpensTheMap() {
        val game = AppRule.createGame()
        openJoin("Civilian") {
            // A lower-case ID padded with spaces still joins, and the map shows the ID as the game
            // has it, so the input is trimmed and its case is ignored.
            compose.onNodeWithText("Game ID").performTextInput(" ${game.gameId!!.lowercase()} ")
            compose.onNodeWithText("Your name").performTextInput("Ann")
            compose.onNodeWithText("Join").performClick()

            compose.waitForText("Game: ${game.gameId}")
            compose.onNodeWithText("You: Ann").assertExists()
            val session = AppGraph.repository.session()!!
            assertEquals(game.gameId, session.gameId)
            assertEquals("civilian", session.role)
            assertEquals("data", session.transport)
            // The session stores the gateway number even though the chosen transport is data.
            assertEquals("+420111222333", session.smsGatewayNumber)
        }
    }

    @Test
    fun joinErrorsStayOnTheScreen() = openJoin("Civilian") {
        // Errors are caught in order: a missing Game ID first, then SMS mode without a phone
        // number, and only then the server's not-found answer.
        compose.onNodeWithText("Join").performClick()
        compose.onNodeWithText("Enter a Game ID").assertExists()

        compose.onNodeWithText("Game ID").performTextInput("nogame")
        compose.onAllNodes(isSelectable())[1].performClick() // the SMS radio button
        compose.onNodeWithText("Join").performClick()
        compose.onNodeWithText("Phone number is required for SMS mode").assertExists()

        compose.onNodeWithText("Host's phone number").performTextInput("+420111222333")
        compose.onNodeWithText("Join").performClick()
        compose.waitForText("Game not found")
        assertNull(AppGraph.repository.session())
    }

    @Test
    fun mafiaHasNoTransportChoiceAndAnUnreachableServerIsShown() {
        // Set before the activity launches, so the app's server address points at port 1 on
        // loopback and the join cannot connect.
        System.setProperty("mafiatag.backend", "http://127.0.0.1:1")
        openJoin("Mafia") {
            compose.onNodeWithText("Join as mafia").assertExists()
            // The mafia form offers no transport choice at all.
            compose.onNodeWithText("Transport").assertDoesNotExist()
            compose.onNodeWithText("Game ID").performTextInput("AB12CD")
            compose.onNodeWithText("Join").performClick()
            compose.waitForText("Can't reach the server (")
            assertNull(AppGraph.repository.session())
        }
    }
}
