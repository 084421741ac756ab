/*
 * Runs LocationBroadcastService as the system would once the map screen starts it, with AppRule's
 * server behind it. Over data, each GPS fix becomes a session-log entry and a post to the server.
 * Over SMS, each fix becomes a text to the gateway, and fixes closer together than five seconds
 * are dropped. With no session, or with an observer's session, the service stops itself after
 * first showing its foreground notification.
 */
package com.gallenia.tag

import android.app.Notification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.service.LocationBroadcastService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @get:Rule(order = 0)
    val app = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Runs the service the map started, as the system would. */
    private fun startedService(): ServiceController<LocationBroadcastService> {
        compose.waitFor { shadowOf(context).peekNextStartedService() != null }
        val intent = shadowOf(context).nextStartedService
        assertEquals(LocationBroadcastService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(LocationBroadcastService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Reads the text of the notification the service last put in the foreground.
     */
    private fun ServiceController<LocationBroadcastService>.notificationText() =
        shadowOf(get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun playerOverDataLogsAndPostsEachFix() {
        val game = AppRule.createGame()
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            val service = startedService()
            assertEquals("Sharing your location in game ${game.gameId}", service.notificationText())

            // A second start, as when the map asks again, still gives one report a fix.
            service.startCommand(0, 2)
            context.gpsFix(50.05, 14.27, after = Duration.ZERO)
            compose.waitFor { AppGraph.sessionLog.readAll().isNotEmpty() }
            // single() fails if the repeated start made one fix produce two entries.
            val logged = AppGraph.sessionLog.readAll().single()
            assertEquals("location" to "data", logged.type to logged.source)
            val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
            // The host's feed shows the player at latitude 50.05, so the fix reached the server.
            compose.waitFor { api.getObserverFeed(game.gameId!!, game.hostToken!!).players!!.single().lat == 50.05 }
            service.destroy()
        }
    }

    @Test
    fun intervalIsAtLeastFiveSecondsWhateverTheGameSays() {
        // The game asks for a 1-second interval. With fixes spaced 3 seconds and then 2 more, only
        // the first and third are logged, because the service enforces its five-second floor.
        val game = AppRule.createGame(intervalSeconds = 1)
        app.openMap(compose) { join(game.gameId!!, "civilian", "data", null, null, null) }.use {
            startedService()
            context.gpsFix(50.05, 14.27, after = Duration.ZERO)
            context.gpsFix(50.051, 14.27, after = Duration.ofSeconds(3))
            context.gpsFix(50.052, 14.27, after = Duration.ofSeconds(2))
            compose.waitFor { AppGraph.sessionLog.readAll().size == 2 }
            assertEquals(listOf(50.05, 50.052), AppGraph.sessionLog.readAll().map { it.lat })
        }
    }

    @Test
    fun playerOverSmsTextsEachFixToTheGateway() {
        val game = AppRule.createGame(relay = "+420111222333")
        app.openMap(compose) { join(game.gameId!!, "civilian", "sms", null, "+420111222333", null) }.use {
            val service = startedService()
            assertEquals("Texting your location for game ${game.gameId}", service.notificationText())
            context.gpsFix(50.05, 14.27, after = Duration.ZERO)
            compose.waitFor { context.lastSentSms() != null }
            // The text holds the game ID, then latitude and longitude with six decimals each,
            // separated by spaces.
            assertEquals("${game.gameId} 50.050000 14.270000", context.lastSentSms().text)
            assertEquals("+420111222333", context.lastSentSms().destinationAddress)
            // The logged entry is marked with source "sms".
            assertEquals(listOf("sms"), AppGraph.sessionLog.readAll().map { it.source })
        }
    }

    @Test
    fun observerOrNoSessionStopsTheServiceOnceItIsInTheForeground() {
        app.init()
        // Built without an intent and with no session saved, the service still posts a foreground
        // notification and then stops itself.
        val alone = Robolectric.buildService(LocationBroadcastService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(alone.get()).isStoppedBySelf)
        assertNotNull(shadowOf(alone.get()).lastForegroundNotification)

        // Creating a game saves an observer session, and the service stops in the same way.
        runBlocking { AppGraph.repository.createGameAndJoinAsObserver(60, 60, 3600, null, DefaultBoundary.polygon) }
        val observer = Robolectric.buildService(LocationBroadcastService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(observer.get()).isStoppedBySelf)
        assertNotNull(shadowOf(observer.get()).lastForegroundNotification)
    }
}
