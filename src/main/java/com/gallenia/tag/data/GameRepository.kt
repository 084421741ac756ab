package com.gallenia.tag.data

import com.google.gson.JsonElement
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.local.Session
import com.gallenia.tag.data.local.SessionLog
import com.gallenia.tag.data.local.SessionStore
import com.gallenia.tag.data.model.ApiException
import com.gallenia.tag.data.model.BoundaryEventRequest
import com.gallenia.tag.data.model.BoundaryEventResponse
import com.gallenia.tag.data.model.CreateGameRequest
import com.gallenia.tag.data.model.CreateGameResponse
import com.gallenia.tag.data.model.FeedPlayer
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
import com.gallenia.tag.data.model.SyncEvent
import com.gallenia.tag.data.model.SyncRequest
import com.gallenia.tag.data.model.SyncResponse
import com.gallenia.tag.data.model.TagRequest
import com.gallenia.tag.data.model.TagResponse
import com.gallenia.tag.data.remote.GameApi
import com.gallenia.tag.data.sms.RelayPayload
import com.gallenia.tag.data.sms.RelayQueue
import com.gallenia.tag.data.sms.RelayResult
import com.gallenia.tag.data.sms.RelayStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the session lifecycle and the game API calls that need the session's ids.
 */
class GameRepository(
    private val api: GameApi,
    private val store: SessionStore,
    private val sessionLog: SessionLog,
    private val relayQueue: RelayQueue,
    private val relayStats: RelayStats,
) {
    /** Joins a game and persists the session. Returns the join response for the caller. */
    suspend fun join(
        gameId: String,
        role: String,
        transport: String?,
        displayName: String?,
        phoneNumber: String?,
        hostToken: String?,
    ): JoinResponse {
        // Fresh log for a fresh session — stale rows from a previous game must
        // never sync into this one.
        sessionLog.clear()
        val response = withContext(Dispatchers.IO) {
            api.join(
                gameId,
                JoinRequest(
                    role = role,
                    transport = transport,
                    displayName = displayName,
                    phoneNumber = phoneNumber,
                    hostToken = hostToken,
                ),
            )
        }
        val game = response.game
        // The session is saved only when the response has a game, a player id and a role.
        // Otherwise the response is still returned and nothing is persisted, so the caller must
        // check it.
        if (game != null && response.playerId != null && response.role != null) {
            store.save(
                Session(
                    response.playerId,
                    response.role,
                    game.gameId ?: gameId,
                    hostToken,
                    response.smsGatewayNumber,
                    game.updateIntervalSeconds ?: 0,
                    game.respawnCooldownSeconds ?: 0,
                    game.boundaryPolygon?.toString(),
                    game.endsAt,
                    transport ?: "data",
                    response.displayName,
                ),
            )
        }
        return response
    }

    /**
     * Creates a game, then observer-joins it with the host token the create returned,
     * and persists the observer session.
     *
     * Runs on the IO dispatcher; the caller handles failure.
     */
    suspend fun createGameAndJoinAsObserver(
        updateIntervalSeconds: Int,
        respawnCooldownSeconds: Int,
        durationSeconds: Int,
        smsRelayNumber: String?,
        boundaryPolygon: JsonElement,
    ): CreateGameResponse = withContext(Dispatchers.IO) {
        // The log is cleared before any request, so a failed create still leaves the log empty.
        sessionLog.clear()
        val created = api.createGame(
            CreateGameRequest(
                updateIntervalSeconds = updateIntervalSeconds,
                respawnCooldownSeconds = respawnCooldownSeconds,
                durationSeconds = durationSeconds,
                boundaryPolygon = boundaryPolygon,
                smsRelayNumber = smsRelayNumber,
            ),
        )
        // A missing id or token throws before the join, so no session is saved.
        val gameId = created.gameId ?: error("Server did not return a game id")
        val token = created.hostToken ?: error("Server did not return a host token")
        // Join as observer with the token the create returned.
        val join = api.join(
            gameId,
            JoinRequest(role = "observer", hostToken = token),
        )
        val game = join.game
        // The observer session is saved even if the join returns no game. Each field falls back to
        // the values sent in the create request.
        store.save(
            Session(
                join.playerId ?: "",
                "observer",
                game?.gameId ?: gameId,
                token,
                created.smsRelayNumber ?: join.smsGatewayNumber,
                game?.updateIntervalSeconds ?: updateIntervalSeconds,
                game?.respawnCooldownSeconds ?: respawnCooldownSeconds,
                game?.boundaryPolygon?.toString(),
                game?.endsAt ?: created.endsAt,
                displayName = join.displayName,
            ),
        )
        // The create response is returned, not the join response.
        created
    }

    // ── Player actions ──────────────────────────────────────────────────

    suspend fun postLocation(lat: Double, lon: Double, eventId: String? = null): LocationPostResponse =
        withContext(Dispatchers.IO) {
            // Without a saved session this throws IllegalStateException. The same applies to the
            // other player actions below.
            val s = store.load() ?: error("No active session")
            api.postLocation(
                s.gameId,
                LocationPostRequest(playerId = s.playerId, lat = lat, lon = lon, eventId = eventId),
            )
        }

    suspend fun postTag(outcome: String, eventId: String?, message: String?): TagResponse =
        withContext(Dispatchers.IO) {
            val s = store.load() ?: error("No active session")
            api.postTag(
                s.gameId,
                TagRequest(
                    playerId = s.playerId,
                    outcome = outcome,
                    eventId = eventId,
                    message = message,
                ),
            )
        }

    suspend fun postBoundaryEvent(eventType: String, lat: Double?, lon: Double?, eventId: String?): BoundaryEventResponse =
        withContext(Dispatchers.IO) {
            val s = store.load() ?: error("No active session")
            api.postBoundaryEvent(
                s.gameId,
                BoundaryEventRequest(
                    playerId = s.playerId,
                    eventType = eventType,
                    lat = lat,
                    lon = lon,
                    eventId = eventId,
                ),
            )
        }

    suspend fun respawnNow(): RespawnResponse = withContext(Dispatchers.IO) {
        val s = store.load() ?: error("No active session")
        api.postRespawn(s.gameId, RespawnRequest(playerId = s.playerId))
    }

    suspend fun leave(): LeaveResponse = withContext(Dispatchers.IO) {
        val s = store.load() ?: error("No active session")
        api.postLeave(s.gameId, LeaveRequest(playerId = s.playerId))
    }

    // ── Observer SMS relay ──────────────────────────────────────────────

    /**
     * Forward one buffered SMS report to the game host server. Returns:
     *  - [RelayResult.Delivered] — server accepted (queue should drop it),
     *  - [RelayResult.Permanent] — server definitively rejected it; retrying won't help,
     *  - [RelayResult.Retry] — transient (no session/connection/timeout); keep it queued.
     */
    suspend fun relay(payload: RelayPayload): RelayResult = withContext(Dispatchers.IO) {
        // A missing session or host token is transient, so the payload stays queued until an
        // observer session exists rather than being dropped.
        val s = store.load() ?: return@withContext RelayResult.Retry("no observer session")
        val token = s.hostToken ?: return@withContext RelayResult.Retry("no host token")
        try {
            when (payload.kind) {
                "location" -> {
                    // A location report without both coordinates can never be valid, so it is
                    // rejected permanently instead of retried.
                    val lat = payload.lat ?: return@withContext RelayResult.Permanent("no position")
                    val lon = payload.lon ?: return@withContext RelayResult.Permanent("no position")
                    api.relayLocation(payload.gameId, RelayLocationRequest(senderPhone = payload.senderPhone, eventId = payload.eventId, lat = lat, lon = lon, hostToken = token))
                }
                "tag" -> api.relayTag(payload.gameId, RelayTagRequest(senderPhone = payload.senderPhone, eventId = payload.eventId, outcome = payload.outcome ?: "out", message = payload.message, hostToken = token))
                "boundary" -> api.relayBoundary(payload.gameId, RelayBoundaryRequest(senderPhone = payload.senderPhone, eventId = payload.eventId, eventType = payload.eventType ?: "exited", lat = payload.lat, lon = payload.lon, hostToken = token))
                "respawn" -> api.relayRespawn(payload.gameId, RelayRespawnRequest(senderPhone = payload.senderPhone, eventId = payload.eventId, hostToken = token))
                "leave" -> api.relayLeave(payload.gameId, RelayLeaveRequest(senderPhone = payload.senderPhone, eventId = payload.eventId, hostToken = token))
                else -> return@withContext RelayResult.Permanent("unknown message type")
            }
            RelayResult.Delivered
        } catch (e: ApiException) {
            // 4xx = the server definitively rejected it — retrying the same body can't
            // succeed, so drop it instead of clogging the queue. Other statuses
            // (5xx/401/429) fall through to Retry.
            if (e.status in 400..499 && e.status != 401 && e.status != 429) RelayResult.Permanent(e.message ?: "rejected (${e.status})")
            else RelayResult.Retry(e.message ?: "rejected (${e.status})")
        } catch (e: Exception) {
            // Any non-API failure, such as no network or a timeout, counts as transient and keeps
            // the payload queued.
            RelayResult.Retry(e.message ?: "no connection")
        }
    }

    /** Drain the relay queue: deliver what we can, drop rejections, keep transients.
     *  @return how many were delivered. */
    suspend fun flushRelayQueue(queue: RelayQueue): Int {
        val pending = queue.all()
        // With an empty queue, no request is made and the queue is left untouched.
        if (pending.isEmpty()) return 0
        var delivered = 0
        val keep = ArrayList<RelayPayload>()
        // Payloads are relayed one at a time in queue order. A Retry does not stop the rest from
        // being attempted.
        pending.forEach { p ->
            when (val r = relay(p)) {
                // Delivered and Permanent both drop the payload; only a transient failure re-queues.
                RelayResult.Delivered -> delivered++
                is RelayResult.Permanent -> { /* dropped; re-sending can't help */ }
                is RelayResult.Retry -> keep.add(p)
            }
        }
        // The queue is overwritten with the Retry payloads plus whatever was enqueued during the
        // flush. Delivered and Permanent ones are gone after this call.
        synchronized(queue) { queue.replace(keep + (queue.all() - pending.toSet())) }
        return delivered
    }

    /** Basic connection ping. Returns true if the host answered. */
    suspend fun sendHeartbeat(note: String?, receiveSmsGranted: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Without a session or host token this reports false without contacting the server.
        val s = store.load() ?: return@withContext false
        val token = s.hostToken ?: return@withContext false
        try {
            // Carries relay health telemetry (SMS permission, received/forwarded/queued counts).
            api.postHeartbeat(s.gameId, HeartbeatRequest(
                s.playerId,
                token,
                receiveSmsGranted,
                relayStats.received,
                relayStats.forwarded,
                relayQueue.all().size,
                note?.take(120),
            ))
            // Any exception from the call is reported as false rather than thrown.
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Latest feed snapshot from the active base. */
    suspend fun fetchFeed(): List<FeedPlayer> = withContext(Dispatchers.IO) {
        val s = store.load() ?: return@withContext emptyList()
        // Unlike the other fetches, a missing session or a null player list yields an empty list
        // instead of an error.
        api.getFeed(s.gameId, s.playerId).players ?: emptyList()
    }

    /** Observer hub data, authed with the host token. */
    suspend fun fetchObserverFeed(): ObserverFeedResponse = withContext(Dispatchers.IO) {
        val s = store.load() ?: error("No active session")
        // The observer feed needs the host token, so a session without one throws here.
        val token = s.hostToken ?: error("No host token")
        api.getObserverFeed(s.gameId, token)
    }

    /**
     * Uploads the local session log and clears it once the server has persisted every entry.
     */
    suspend fun syncLog(): SyncResponse = withContext(Dispatchers.IO) {
        val s = store.load() ?: error("No active session")
        val pending = sessionLog.readAll()
        // An empty log returns a locally built response without any network call.
        if (pending.isEmpty()) return@withContext SyncResponse(true, 0, 0)
        // For example, with 10 events, accepted 7 plus duplicates 3 equals 10, so the log is
        // cleared. With 7 plus 2, all 10 rows stay and are uploaded again on the next sync.
        val events = pending.map { it.toSyncEvent() }
        val response = api.postSync(
            s.gameId,
            SyncRequest(playerId = s.playerId, events = events),
        )
        // Server reports accepted + duplicates = everything it has persisted.
        // Only then is it safe to clear the uploaded rows — a failed sync keeps them, and rows
        // logged during the upload stay for the next sync.
        if (response.accepted + response.duplicates >= events.size) {
            synchronized(sessionLog) {
                val rest = sessionLog.readAll() - pending.toSet()
                sessionLog.clear()
                rest.forEach(sessionLog::append)
            }
        }
        response
    }

    suspend fun fetchStats(): StatsResponse = withContext(Dispatchers.IO) {
        val s = store.load() ?: error("No active session")
        api.getStats(s.gameId, s.playerId)
    }

    // ── Session accessors ───────────────────────────────────────────────
    fun session() = store.load()

    /**
     * This reports the base URL the API client is currently using.
     */
    fun activeHost() = api.activeBaseUrl

    fun clearSession() = store.clear()
}

// Maps a local log entry to its sync wire event.

private fun LogEntry.toSyncEvent(): SyncEvent = when (type) {
    "location" ->
        SyncEvent("location", eventId, at, lat = lat, lon = lon, source = source ?: "data")
    "tag" ->
        SyncEvent("tag", eventId, at, outcome = outcome, message = message)
    else ->
        SyncEvent("boundary", eventId, at, lat = lat, lon = lon, eventType = eventType)
}
