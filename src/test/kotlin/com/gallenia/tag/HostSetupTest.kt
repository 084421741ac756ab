/*
 * Covers the Observer's create-game form in MainActivity. A play area put into PlayAreaDraft is
 * used for the new game, and the draft is emptied afterwards. Settings are validated one at a
 * time, in a fixed order, before any session exists. Values entered in minutes are stored in
 * seconds, so a respawn cooldown of 2 becomes 120 in the session.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallenia.tag.data.PlayAreaDraft
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostSetupTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A closed triangle ring. It is compared with the session's boundary as parsed JSON, so
     * differences in whitespace or number formatting do not matter.
     */
    private val area = JsonParser.parseString(
        """{"type":"Polygon","coordinates":[[[14.0,50.0],[14.1,50.0],[14.1,50.1],[14.0,50.0]]]}""",
    ).asJsonObject

    @Test
    fun observerCreatesTheGameWithTheDraftedAreaAndSeesItsId() {
        compose.onNodeWithText("Observer").performClick()
        compose.onNodeWithText("Default test area (Prague) — choose your own for a real game.").assertExists()
        // Sets the draft directly on the UI thread, without going through the map editor, and the
        // screen must then report a custom area.
        compose.runOnIdle { PlayAreaDraft.set(area) }
        compose.onNodeWithText("Custom area selected.").assertExists()
        compose.onNodeWithText("Respawn cooldown (minutes)").performTextReplacement("2")
        compose.onNodeWithText("Create game").performClick()

        compose.waitForText("Share this Game ID with players")
        val session = AppGraph.repository.session()!!
        compose.onNodeWithText(session.gameId).assertExists()
        assertEquals("observer", session.role)
        assertNotNull(session.hostToken)
        assertEquals(120, session.respawnCooldownSeconds)
        assertEquals(area, JsonParser.parseString(session.boundaryPolygonJson))
        // The draft is emptied once the game has been created with it.
        assertNull(PlayAreaDraft.polygon.value)
    }

    @Test
    fun settingsAreCheckedInOrderBeforeAnyCall() {
        compose.onNodeWithText("Observer").performClick()
        compose.onNodeWithText("Position update interval (minutes)").performTextReplacement("0")
        compose.onNodeWithText("Game duration (minutes)").performTextReplacement("7a2b1")
        // The field keeps only digits, so "7a2b1" becomes 721, one above the 720-minute limit.
        compose.onNodeWithText("721").assertExists()
        compose.onNodeWithText("Create game").performClick()
        compose.onNodeWithText("Duration must be between 5 and 720 minutes").assertExists()

        compose.onNodeWithText("Game duration (minutes)").performTextReplacement("720")
        compose.onNodeWithText("Create game").performClick()
        compose.onNodeWithText("Update interval must be between 1 and 10 minutes").assertExists()

        compose.onNodeWithText("Position update interval (minutes)").performTextReplacement("10")
        compose.onNodeWithText("Respawn cooldown (minutes)").performTextReplacement("61")
        compose.onNodeWithText("Create game").performClick()
        compose.onNodeWithText("Respawn cooldown must be between 0 and 60 minutes").assertExists()

        compose.onNodeWithText("Respawn cooldown (minutes)").performTextReplacement("0")
        // "00420123" fails the relay number format, which the message shows starting with a plus
        // sign.
        compose.onNodeWithText("Host phone number (SMS relay)").performTextInput("00420123")
        compose.onNodeWithText("Create game").performClick()
        compose.onNodeWithText("Relay number must look like +420123456789").assertExists()
        // No session exists after all these errors, so validation stops the flow before any server
        // call.
        assertNull(AppGraph.repository.session())
    }
}
