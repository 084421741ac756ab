/*
 * Checks how the observer's phone handles incoming SMS. A game text from a known player is queued,
 * forwarded, counted, traced and followed by a heartbeat. A rejected text is dropped. A text that
 * cannot be forwarded stays queued. Texts for other games, non-game texts and texts that arrive
 * when this phone is not the observer are only traced. All app traffic goes through a
 * MockWebServer whose Recorder keeps the request paths.
 */
package com.gallenia.tag

import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.remote.GameApi
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class SmsRelayReceiverTest {
    @get:Rule
    val app = AppRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val api = GameApi(OkHttpClient(), listOf(AppRule.serverUrl))
    /**
     * Keeps the path of each request the app sends through the proxy.
     */
    private val recorder = Recorder()
    private val proxy = MockWebServer().apply { dispatcher = recorder }
    private val calls get() = recorder.paths

    /**
     * Shuts the proxy down after each test; one test already shuts it down itself.
     */
    @After
    fun stopProxy() = proxy.shutdown()

    /** This phone hosts a game through [backend]; Ann plays it over SMS from her phone. */
    private fun observerPhone(backend: String = proxy.url("").toString().trimEnd('/')): String {
        System.setProperty("mafiatag.backend", backend)
        app.init()
        val game = runBlocking { AppGraph.repository.createGameAndJoinAsObserver(60, 60, 3600, "+420111222333", DefaultBoundary.polygon) }
        api.join(game.gameId!!, JoinRequest(role = "civilian", transport = "sms", displayName = "Ann", phoneNumber = ANN))
        return game.gameId!!
    }

    /**
     * Delivers the text, then blocks until the condition holds, because relaying runs
     * asynchronously.
     */
    private fun receive(from: String, text: String, until: () -> Boolean) {
        context.deliverSms(from, text)
        waitFor(condition = until)
    }

    /**
     * The ten most recent trace entries, each shown as "direction: note".
     */
    private fun notes() = AppGraph.smsTrace.recent(10).map { "${it.direction}: ${it.note}" }

    @Test
    fun gameTextIsQueuedRelayedCountedTracedThenHeartbeatSent() {
        val id = observerPhone()
        // A lower-case game id and a comma decimal mark are still accepted as this game's location
        // text.
        receive(ANN, "${id.lowercase()} 50,05 14.27") { calls.any { it.endsWith("/heartbeat") } }

        // The location is forwarded before the heartbeat; join requests are filtered out of the
        // list.
        assertEquals(listOf("/games/$id/location", "/games/$id/heartbeat"), calls.filter { "/games/$id/" in it && !it.endsWith("/join") })
        assertEquals(1, AppGraph.relayStats.received)
        assertEquals(1, AppGraph.relayStats.forwarded)
        assertTrue(AppGraph.relayQueue.all().isEmpty())
        assertEquals(listOf("received: parsed location — queued", "relayed: forwarded ok"), notes())
        val ann = runBlocking { AppGraph.repository.fetchObserverFeed() }.players!!.single()
        assertEquals(50.05 to 14.27, ann.lat to ann.lon)
    }

    @Test
    fun rejectedTextIsDroppedAndUnreachableServerKeepsItQueued() {
        val id = observerPhone()
        // The sender's number is not in the game, so the server rejects the text; it is dropped,
        // not queued.
        receive("+420999000999", "$id TAG OUT") { notes().lastOrNull()?.startsWith("error") == true }
        assertEquals("Unknown sender", AppGraph.relayStats.lastError)
        assertTrue(AppGraph.relayQueue.all().isEmpty())
        assertEquals("error: rejected: Unknown sender", notes().last())

        // With the proxy gone the server cannot be reached, so the next forward fails and the
        // payload stays in the queue.
        proxy.shutdown()
        receive(ANN, "$id EXIT 50.07 14.27") { notes().lastOrNull()?.startsWith("error: kept queued") == true }
        val kept = AppGraph.relayQueue.all().single()
        assertEquals(listOf("boundary", "exited", ANN), listOf(kept.kind, kept.eventType, kept.senderPhone))
        assertEquals(0, AppGraph.relayStats.forwarded)
        // Both texts were received, but neither was forwarded.
        assertEquals(2, AppGraph.relayStats.received)
    }

    @Test
    fun textsNotForThisGameOrThisPhoneAreOnlyTraced() {
        val id = observerPhone()
        // A text for another game id, then one that is not a game text; neither is counted as
        // received.
        context.deliverSms(ANN, "OTHER1 50.05 14.27")
        context.deliverSms(ANN, "see you at eight")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("received: for game OTHER1, not $id", "received: not a game message"), notes())
        assertEquals(0, AppGraph.relayStats.received)
        assertTrue(AppGraph.relayQueue.all().isEmpty())

        // With the session cleared this phone is no longer the observer, so even a valid text for
        // the game is ignored and not sent.
        AppGraph.repository.clearSession()
        context.deliverSms(ANN, "$id 50.05 14.27")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("error: ignored: this phone is not the observer", notes().last())
        assertTrue(calls.none { it.endsWith("/location") })
    }

    private companion object {
        const val ANN = "+420777123456"
    }
}
