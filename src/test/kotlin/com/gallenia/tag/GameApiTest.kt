/*
 * Exercises GameApi against AppRule's server, a MockWebServer and a socket that never answers. It
 * checks how failed responses become ApiException, using the error body when there is one. It also
 * checks that the client moves past an unreachable base URL and keeps asking the base that
 * answered first.
 */
package com.gallenia.tag

import com.gallenia.tag.data.model.ApiException
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.model.DefaultBoundary
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.remote.GameApi
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class GameApiTest {
    private val client = OkHttpClient()

    @Test
    fun errorsComeAsApiExceptionsFromTheErrorBody() {
        val api = GameApi(client, listOf(AppRule.serverUrl))
        // A 404 whose body carries an error object gives its status, code and message.
        val e = assertThrows(ApiException::class.java) { api.join("NOGAME", JoinRequest(role = "civilian")) }
        assertEquals(404, e.status)
        assertEquals("game_not_found", e.code)
        assertEquals("Game not found", e.message)

        MockWebServer().use { bare ->
            bare.enqueue(MockResponse().setResponseCode(503).setBody("maintenance"))
            val plain = assertThrows(ApiException::class.java) {
                GameApi(client, listOf(bare.url("/api").toString())).getStats("G1", "P1")
            }
            assertEquals(503, plain.status)
            assertNull(plain.code)
            assertEquals("Request failed (503)", plain.message)
        }
    }

    @Test
    fun anUnreachableBaseFailsOverAndTheWorkingOneIsAskedFirstAfterwards() {
        // ServerSocket(0) binds any free port. The daemon thread accepts each connection and
        // closes it at once while counting it, so requests to the first base fail without a
        // response.
        ServerSocket(0).use { dead ->
            val attempts = AtomicInteger()
            thread(isDaemon = true) { runCatching { while (true) dead.accept().use { attempts.incrementAndGet() } } }
            val api = GameApi(client, listOf("http://127.0.0.1:${dead.localPort}", AppRule.serverUrl))

            val game = api.createGame(CreateGameRequest(60, 0, 600, DefaultBoundary.polygon))
            assertEquals(AppRule.serverUrl, api.activeBaseUrl)
            // The attempt count is captured after failover. The two joins below must not add to
            // it, which shows the working base is now asked first.
            val tried = attempts.get()
            assertTrue(tried > 0)

            api.join(game.gameId!!, JoinRequest(role = "observer", hostToken = game.hostToken))
            // An observer join without the host token is rejected by the server. That rejection
            // surfaces as ApiException and does not send the client back to the dead base.
            assertThrows(ApiException::class.java) { api.join(game.gameId!!, JoinRequest(role = "observer")) }
            assertEquals(tried, attempts.get())
            assertEquals(AppRule.serverUrl, api.activeBaseUrl)
        }
    }
}
