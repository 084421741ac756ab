/*
 * Wraps the game server's HTTP endpoints as blocking calls that turn a request model into JSON
 * with Gson, send it, and parse the reply into a response model. Every public call runs through
 * withFallback, which tries the backend that last worked first and then the other base URLs.
 * Whichever URL succeeds is stored in activeBaseUrl for later calls. postJson and getJson build
 * the OkHttp request and pass it to execute. execute turns a non-2xx status into an ApiException
 * carrying the server's error code and message when the body parses. The relay calls use the same
 * endpoints as their direct counterparts and differ only in the request type sent.
 */
package com.gallenia.tag.data.remote

import com.google.gson.Gson
import com.gallenia.tag.data.model.ApiException
import com.gallenia.tag.data.model.BoundaryEventRequest
import com.gallenia.tag.data.model.BoundaryEventResponse
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.model.CreateGameResponse
import com.gallenia.tag.data.model.ErrorResponse
import com.gallenia.tag.data.model.FeedResponse
import com.gallenia.tag.data.model.HeartbeatRequest
import com.gallenia.tag.data.model.JoinRequest
import com.gallenia.tag.data.model.JoinResponse
import com.gallenia.tag.data.model.LeaveRequest
import com.gallenia.tag.data.model.LeaveResponse
import com.gallenia.tag.data.model.LocationPostRequest
import com.gallenia.tag.data.model.LocationPostResponse
import com.gallenia.tag.data.model.ObserverFeedResponse
import com.gallenia.tag.data.model.RelayBoundaryRequest
import com.gallenia.tag.data.model.RelayLeaveRequest
import com.gallenia.tag.data.model.RelayLocationRequest
import com.gallenia.tag.data.model.RelayRespawnRequest
import com.gallenia.tag.data.model.RelayTagRequest
import com.gallenia.tag.data.model.RespawnRequest
import com.gallenia.tag.data.model.RespawnResponse
import com.gallenia.tag.data.model.StatsResponse
import com.gallenia.tag.data.model.SyncRequest
import com.gallenia.tag.data.model.SyncResponse
import com.gallenia.tag.data.model.TagRequest
import com.gallenia.tag.data.model.TagResponse

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** JSON-over-HTTP client for the game server, with active-backend failover. */
class GameApi(
    private val client: OkHttpClient,
    private val baseUrls: List<String>,
) {
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * This starts at the first configured URL, so baseUrls must be non-empty or construction
     * throws NoSuchElementException. It is volatile so that a failover recorded by one thread is
     * seen by calls on other threads, and only withFallback writes it.
     */
    @Volatile var activeBaseUrl: String = baseUrls.first()
        private set

    fun createGame(request: CreateGameRequest): CreateGameResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games", gson.toJson(request)), CreateGameResponse::class.java)
    }

    fun join(gameId: String, request: JoinRequest): JoinResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/join", gson.toJson(request)), JoinResponse::class.java)
    }

    fun postLocation(gameId: String, request: LocationPostRequest): LocationPostResponse = withFallback { baseUrl ->
        gson.fromJson(
            postJson("$baseUrl/games/$gameId/location", gson.toJson(request)),
            LocationPostResponse::class.java,
        )
    }

    fun getFeed(gameId: String, playerId: String): FeedResponse = withFallback { baseUrl ->
        gson.fromJson(getJson("$baseUrl/games/$gameId/feed?playerId=$playerId"), FeedResponse::class.java)
    }

    /**
     * The host token goes in an Authorization Bearer header, not the URL, and this is the only
     * call here that sends a header.
     */
    fun getObserverFeed(gameId: String, hostToken: String): ObserverFeedResponse = withFallback { baseUrl ->
        gson.fromJson(getJson("$baseUrl/games/$gameId/observer-feed", bearerToken = hostToken), ObserverFeedResponse::class.java)
    }

    fun postTag(gameId: String, request: TagRequest): TagResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/tag", gson.toJson(request)), TagResponse::class.java)
    }

    fun postBoundaryEvent(gameId: String, request: BoundaryEventRequest): BoundaryEventResponse = withFallback { baseUrl ->
        gson.fromJson(
            postJson("$baseUrl/games/$gameId/boundary-event", gson.toJson(request)),
            BoundaryEventResponse::class.java,
        )
    }

    fun postRespawn(gameId: String, request: RespawnRequest): RespawnResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/respawn", gson.toJson(request)), RespawnResponse::class.java)
    }

    fun postLeave(gameId: String, request: LeaveRequest): LeaveResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/leave", gson.toJson(request)), LeaveResponse::class.java)
    }

    fun postSync(gameId: String, request: SyncRequest): SyncResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/sync", gson.toJson(request)), SyncResponse::class.java)
    }

    fun getStats(gameId: String, playerId: String): StatsResponse = withFallback { baseUrl ->
        gson.fromJson(getJson("$baseUrl/games/$gameId/stats?playerId=$playerId"), StatsResponse::class.java)
    }

    /**
     * The reply body is read but discarded, so callers learn of failures only through the
     * exception thrown.
     */
    fun postHeartbeat(gameId: String, request: HeartbeatRequest) {
        withFallback { baseUrl ->
            postJson("$baseUrl/games/$gameId/heartbeat", gson.toJson(request))
        }
    }

    /**
     * This posts to the same location endpoint as postLocation and reads the same response type,
     * but sends a RelayLocationRequest body.
     */
    fun relayLocation(gameId: String, request: RelayLocationRequest): LocationPostResponse = withFallback { baseUrl ->
        gson.fromJson(
            postJson("$baseUrl/games/$gameId/location", gson.toJson(request)),
            LocationPostResponse::class.java,
        )
    }

    fun relayBoundary(gameId: String, request: RelayBoundaryRequest): BoundaryEventResponse = withFallback { baseUrl ->
        gson.fromJson(
            postJson("$baseUrl/games/$gameId/boundary-event", gson.toJson(request)),
            BoundaryEventResponse::class.java,
        )
    }

    fun relayLeave(gameId: String, request: RelayLeaveRequest): LeaveResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/leave", gson.toJson(request)), LeaveResponse::class.java)
    }

    fun relayTag(gameId: String, request: RelayTagRequest): TagResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/tag", gson.toJson(request)), TagResponse::class.java)
    }

    fun relayRespawn(gameId: String, request: RelayRespawnRequest): RespawnResponse = withFallback { baseUrl ->
        gson.fromJson(postJson("$baseUrl/games/$gameId/respawn", gson.toJson(request)), RespawnResponse::class.java)
    }

    /**
     * This builds the try order from the active URL followed by the rest in their configured
     * order. For example, with baseUrls [A, B, C] and B active, the order is B, A, C, and if B
     * throws an IOException and A answers, A becomes active.
     */
    private fun <T> withFallback(block: (String) -> T): T {
        val ordered = listOf(activeBaseUrl) + baseUrls.filter { it != activeBaseUrl }
        var lastError: IOException? = null
        for (candidate in ordered) {
            try {
                val result = block(candidate)
                // The winner is recorded only after the block returns. The next call then starts
                // with it instead of retrying a backend that just failed.
                activeBaseUrl = candidate
                return result
            } catch (e: IOException) {
                // Only IOException moves on to the next URL. Other exceptions leave at once
                // without changing activeBaseUrl, including Gson's JsonSyntaxException on a
                // malformed success body.
                lastError = e
            }
        }
        // This rethrows the error from the last URL tried, so the errors from earlier candidates
        // are dropped.
        throw lastError ?: IOException("no backend reachable")
    }

    private fun postJson(url: String, jsonBody: String): String {
        val httpRequest = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
        return execute(httpRequest)
    }

    private fun getJson(url: String, bearerToken: String? = null): String {
        val builder = Request.Builder().url(url)
        // The header is added only when a token is given, so getFeed and getStats send none.
        bearerToken?.let { builder.header("Authorization", "Bearer $it") }
        return execute(builder.get().build())
    }

    /**
     * use closes the response on every path, including when the ApiException below is thrown. A
     * null body becomes an empty string.
     */
    private fun execute(httpRequest: Request): String =
        client.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // runCatching keeps an unparsable error page from replacing the HTTP error. An
                // empty or non-JSON body leaves parsed null and gives the generic message: a 502
                // with an HTML page becomes "Request failed (502)" with a null server code.
                val parsed = runCatching { gson.fromJson(body, ErrorResponse::class.java) }.getOrNull()
                throw ApiException(
                    response.code,
                    parsed?.code,
                    parsed?.error ?: "Request failed (${response.code})",
                )
            }
            // On success the raw body text is returned for the caller to parse, and it may be
            // empty.
            body
        }
}
