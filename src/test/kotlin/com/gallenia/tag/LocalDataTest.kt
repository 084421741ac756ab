/*
 * Runs GameRepository, SessionLog, RelayQueue and SmsTrace on the app's files under Robolectric,
 * with MockWebServer playing the game server. The tests pin down three things. Uploads must keep
 * entries added while a request is in flight. Logged events have a fixed JSON shape. The relay
 * queue and the SMS trace must trim, skip bad lines and delete their files as expected.
 */
package com.gallenia.tag

import androidx.test.core.app.ApplicationProvider
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.local.Session
import com.gallenia.tag.data.local.SessionLog
import com.gallenia.tag.data.local.SessionStore
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.data.sms.RelayPayload
import com.gallenia.tag.data.sms.RelayQueue
import com.gallenia.tag.data.sms.RelayStats
import com.gallenia.tag.data.sms.SmsTrace
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Builds a repository whose GameApi has the mock server as its only base URL, with the
     * trailing slash trimmed.
     */
    private fun MockWebServer.repository(store: SessionStore, log: SessionLog, queue: RelayQueue) =
        GameRepository(GameApi(OkHttpClient(), listOf(url("").toString().trimEnd('/'))), store, log, queue, RelayStats(context))

    /** Answers every call with [body], after doing [meanwhile] while the app waits for it. */
    private fun MockWebServer.answer(body: String, meanwhile: () -> Unit) {
        // The dispatcher answers every request the same way. meanwhile runs on the server's thread
        // before each reply, so it happens while the app is still waiting.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                meanwhile()
                return MockResponse().setBody(body)
            }
        }
    }

    @Test
    fun syncClearsTheLogOnlyWhenAcceptedAndDuplicatesCoverEveryEvent() = MockWebServer().use { server ->
        val store = SessionStore(context).apply { save(Session("p1", "civilian", "G1", null, null, 60, 60, null, null)) }
        val log = SessionLog(context)
        log.append(LogEntry("e1", "location", 100, 50.05, 14.27))
        log.append(LogEntry("e2", "tag", 101, outcome = "respawn", message = "Tagged"))
        log.append(LogEntry("e3", "boundary", 102, 50.07, 14.27, eventType = "exited"))
        val repository = server.repository(store, log, RelayQueue(context))

        server.enqueue(MockResponse().setBody("""{"ok":true,"accepted":2,"duplicates":0}"""))
        runBlocking { repository.syncLog() }
        assertEquals(3, log.readAll().size)
        // Each event is sent with its type first and only the fields it has. A location entry also
        // carries source "data", and eventType appears only on the boundary event.
        val sent = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject.getAsJsonArray("events")
        assertEquals(
            """[{"type":"location","eventId":"e1","clientTimestamp":100,"lat":50.05,"lon":14.27,"source":"data"},""" +
                """{"type":"tag","eventId":"e2","clientTimestamp":101,"outcome":"respawn","message":"Tagged"},""" +
                """{"type":"boundary","eventId":"e3","clientTimestamp":102,"lat":50.07,"lon":14.27,"eventType":"exited"}]""",
            sent.toString(),
        )

        // An event logged while the upload is in flight is kept for the next sync.
        server.answer("""{"ok":true,"accepted":1,"duplicates":2}""") { log.append(LogEntry("e4", "tag", 103, outcome = "out")) }
        runBlocking { repository.syncLog() }
        assertEquals(listOf("e4"), log.readAll().map { it.eventId })
    }

    @Test
    fun flushKeepsWhatIsQueuedWhileItRelays() = MockWebServer().use { server ->
        val store = SessionStore(context).apply { save(Session("o1", "observer", "G1", "host", null, 60, 60, null, null)) }
        val queue = RelayQueue(context)
        queue.enqueue(RelayPayload("a", "leave", "G1", "+420", "e-a"))
        server.answer("{}") { queue.enqueue(RelayPayload("b", "leave", "G1", "+420", "e-b")) }

        // One payload was relayed. "a" is removed, while "b", queued during the request, is kept.
        assertEquals(1, runBlocking { server.repository(store, SessionLog(context), queue).flushRelayQueue(queue) })
        assertEquals(listOf("b"), queue.all().map { it.id })
    }

    @Test
    fun smsTraceKeepsTheNewestFortyAndTheQueueSurvivesABadLine() {
        val trace = SmsTrace(context)
        repeat(45) { trace.add("received", "+420", "text $it") }
        // After 45 adds, only the newest 40 remain, oldest first, even though up to 100 were asked
        // for.
        assertEquals((5 until 45).map { "text $it" }, trace.recent(100).map { it.text })

        val queue = RelayQueue(context)
        listOf("a", "b", "c").forEach { queue.enqueue(RelayPayload(it, "leave", "G1", "+420", "e-$it")) }
        // A line that is not JSON is skipped when the queue is read or rewritten, and the other
        // entries survive.
        File(context.filesDir, "relay-queue.jsonl").appendText("not json\n")
        queue.remove("b")
        assertEquals(listOf("a", "c"), queue.all().map { it.id })
        queue.replace(emptyList())
        // Replacing the queue with an empty list deletes its file.
        assertEquals(false, File(context.filesDir, "relay-queue.jsonl").exists())
    }
}
