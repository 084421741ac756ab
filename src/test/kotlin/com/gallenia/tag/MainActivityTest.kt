/*
 * Launches the main activity and checks that the start screen offers the mode choices and that
 * picking Civilian opens the civilian join screen.
 */
package com.gallenia.tag

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsModeScreenAndCivilianOpensJoin() {
        compose.onNodeWithText("Mafia Tag").assertExists()
        compose.onNodeWithText("Mafia").assertExists()
        compose.onNodeWithText("Observer").assertExists()
        compose.onNodeWithText("Civilian").performClick()
        compose.onNodeWithText("Join as civilian").assertExists()
    }
}
