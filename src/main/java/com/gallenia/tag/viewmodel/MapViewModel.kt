package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.local.LogEntry
import com.gallenia.tag.data.local.SessionLog
import com.gallenia.tag.data.location.Boundary
import com.gallenia.tag.data.location.LocationProvider
import com.gallenia.tag.data.map.OfflineMapCache
import com.gallenia.tag.data.notify.Notifier
import com.gallenia.tag.data.sms.RelayQueue
import com.gallenia.tag.data.sms.RelayStats
import com.gallenia.tag.data.sms.SmsFormat
import com.gallenia.tag.data.sms.SmsSender
import com.gallenia.tag.data.sms.SmsTrace
import com.gallenia.tag.data.sms.displayLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/**
 * State holder for the map screen.
 *
 * Owns the game feed, location, boundary detection, the session log, the local notifications and
 * the offline map, and sends game events to the server either over the network or by SMS.
 */
class MapViewModel(
    private val locationProvider: LocationProvider,
    private val repository: GameRepository,
    private val sessionLog: SessionLog,
    private val notifier: Notifier,
    private val offlineMapCache: OfflineMapCache,
    private val smsSender: SmsSender,
    private val relayQueue: RelayQueue,
    private val relayStats: RelayStats,
    private val smsTrace: SmsTrace,
) : ViewModel() {
    private val session = repository.session()
    /**
     * With no session, all three role flags are false. No feed loop starts and tagging is ignored.
     */
    private val isMafia = session?.role == "mafia"
    private val isCivilian = session?.role == "civilian"
    private val isObserver = session?.role == "observer"

    // `null` until the first fix has been judged against the boundary.
    private var wasInside: Boolean? = null
    /**
     * Stays false until setReceiveSmsGranted is called, so heartbeats report "no RECEIVE_SMS"
     * until then.
     */
    private var receiveSmsGranted = false

    private val _state = MutableStateFlow(
        MapUiState(
            role = session?.role,
            gameId = session?.gameId,
            // How device ↔ server traffic travels: "data" or "sms".
            transport = session?.transport ?: "data",
            smsGatewayNumber = session?.smsGatewayNumber,
            boundaryGeoJson = session?.boundaryPolygonJson,
            boundaryBounds = parseBounds(session?.boundaryPolygonJson),
            displayName = session?.displayName,
        )
    )
    val state: StateFlow<MapUiState> = _state.asStateFlow()

    init {
        // Every new fix moves the player's marker and is checked against the boundary.
        viewModelScope.launch {
            // Null fixes are skipped, so the marker keeps its last position.
            locationProvider.location.collect { fix ->
                if (fix != null) {
                    _state.update { it.copy(lat = fix.latitude, lon = fix.longitude) }
                    checkBoundary(fix.latitude, fix.longitude)
                }
            }
        }

        if (isMafia) {
            viewModelScope.launch {
                while (isActive) {
                    runCatching { repository.fetchFeed() }
                        .onSuccess { events -> _state.update { it.copy(feedPlayers = events) } }
                        .onFailure { error -> _state.update { it.copy(error = error.message ?: "Feed unavailable") } }
                    // The delay also runs after a failure, so a failing server is retried every 5
                    // s. Each cycle takes the fetch time plus 5 s.
                    delay(FEED_POLL_MILLIS)
                }
            }
        }

        // The observer feed: every player's position and status, plus the boundary breaches.
        // Stops once the game has ended.
        if (isObserver) {
            viewModelScope.launch {
                // The game-over flag is read before each poll, so at most one fetch already in
                // flight finishes after the game ends.
                while (isActive && !_state.value.isGameOver) {
                    runCatching { repository.fetchObserverFeed() }
                        .onSuccess { payload ->
                            _state.update {
                                it.copy(
                                    observerPlayers = payload.players.orEmpty(),
                                    observerBoundaryEvents = payload.boundaryEvents.orEmpty(),
                                )
                            }
                        }
                        .onFailure { error -> _state.update { it.copy(error = error.message ?: "Observer feed unavailable") } }
                    delay(FEED_POLL_MILLIS)
                }
            }
        }

        // Ticker: countdown + respawn timer + on-screen log count, once a second. Also clears an
        // elapsed respawn on its own.
        viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // This clears the respawn locally once its time has passed, whether the deadline
                // was set by a tag, by the server reply or not at all. For example, with
                // respawnUntil at 1000 and now at 1003, remaining is -3 and the timer is cleared.
                _state.value.respawnUntil?.let { until ->
                    val remaining = until - nowSeconds()
                    if (remaining <= 0) _state.update { it.copy(respawnUntil = null, respawnSecondsLeft = 0L) }
                    else _state.update { it.copy(respawnSecondsLeft = remaining) }
                }
                // On-screen event LOG count — refresh every few seconds, not every second.
                if (tick % LOG_COUNT_EVERY_TICKS == 0) {
                    val count = sessionLog.readAll().size
                    _state.update { it.copy(logEntries = count) }
                    if (isObserver) {
                        _state.update {
                            it.copy(
                                relayReceived = relayStats.received,
                                relayForwarded = relayStats.forwarded,
                                relayPending = relayQueue.all().size,
                                relayLastError = relayStats.lastError,
                            )
                        }
                    }
                    // Diagnostics: the most recent SMS traces and the server host currently in use.
                    _state.update {
                        it.copy(
                            smsTrace = smsTrace.recent(5).map { it.displayLine() },
                            backendHost = repository.activeHost(),
                        )
                    }
                }
                val endsAt = session?.endsAt
                // Stays null when the session has no end time. It is clamped so the countdown
                // shows 0 rather than going negative after the end.
                _state.update { it.copy(secondsRemaining = endsAt?.let { end -> (end - nowSeconds()).coerceAtLeast(0) }) }
                // isGameOver is only ever set to true here. The observer poll loop sees it before
                // its next fetch and stops.
                if (endsAt != null && nowSeconds() >= endsAt && !_state.value.isGameOver) {
                    _state.update { it.copy(isGameOver = true) }
                }
                // Observer heartbeat, reporting whether incoming SMS can be received.
                if (isObserver && (tick + 1) % HEARTBEAT_EVERY_TICKS == 0) {
                    viewModelScope.launch {
                        val status = if (receiveSmsGranted) "map open" else "map open, no RECEIVE_SMS"
                        repository.sendHeartbeat(status, receiveSmsGranted)
                    }
                }
                tick += 1
                delay(1_000)
            }
        }

        refreshOfflineMapStatus()

        // Relay payloads may still be queued from an earlier session — flush them now.
        if (isObserver) {
            // Runs once, when the view model is created.
            viewModelScope.launch { repository.flushRelayQueue(relayQueue) }
        }
    }

    fun setReceiveSmsGranted(granted: Boolean) {
        receiveSmsGranted = granted
    }

    /** Toggles the raw-SMS + feed-server diagnostics panel. */
    fun toggleDiagnostics() {
        _state.update { it.copy(showDiagnostics = !it.showDiagnostics) }
    }

    /** The player leaves the game. */
    fun leaveGame() {
        val s = session ?: return
        if (s.role == "observer") {
            // Observers are not registered players, so there is nothing for the server to act on.
            repository.clearSession()
            return
        }
        viewModelScope.launch {
            // Without a gateway number, leaving falls back to the HTTP call even in SMS mode.
            if (s.transport == "sms" && s.smsGatewayNumber != null) {
                runCatching { smsSender.send(s.smsGatewayNumber, SmsFormat.leave(s.gameId)) }
            } else {
                // Best-effort — a failed network call must never leave the player stuck.
                runCatching { repository.leave() }
            }
            // The session is cleared after the attempt, whether it succeeded or not, because both
            // calls are wrapped in runCatching.
            repository.clearSession()
        }
    }

    /**
     * The player asks for an early respawn before their timer expires.
     *
     * HTTP in data mode; in sms mode an SMS is sent and the respawn is cleared locally right away.
     */
    fun respawnNow() {
        val s = session ?: return
        // Does nothing unless a respawn timer is running.
        if (_state.value.respawnUntil == null) return

        // runCatching swallows any send failure, so the respawn is cleared locally whether or not
        // the text went out.
        if (s.transport == "sms" && s.smsGatewayNumber != null) {
            runCatching { smsSender.send(s.smsGatewayNumber, SmsFormat.respawn(s.gameId)) }
            _state.update { it.copy(error = null, respawnUntil = null, respawnSecondsLeft = 0L) }
            return
        }

        viewModelScope.launch {
            runCatching { repository.respawnNow() }
                .onSuccess { _state.update { it.copy(error = null, respawnUntil = null, respawnSecondsLeft = 0L) } }
                .onFailure { error -> _state.update { it.copy(error = error.message ?: "Could not respawn early") } }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Offline maps. Downloads the game boundary's bounding box into MapLibre's offline database.
    // -----------------------------------------------------------------------------------------

    /** The boundary's bounding box, or `null` when the game has no boundary. */
    private fun bounds(): LatLngBounds? {
        val b = _state.value.boundaryBounds ?: return null
        return LatLngBounds.Builder()
            .include(LatLng(b.minLat, b.minLon))
            .include(LatLng(b.maxLat, b.maxLon))
            .build()
    }

    fun refreshOfflineMapStatus() {
        val bounds = bounds() ?: return
        offlineMapCache.isSaved(bounds) { saved ->
            _state.update { it.copy(offlineMapStatus = if (saved) "ready" else "not saved") }
        }
    }

    fun saveOfflineArea() {
        val bounds = bounds() ?: return
        _state.update { it.copy(offlineMapStatus = "saving 0%", error = null) }
        offlineMapCache.download(
            bounds,
            onProgress = { progress, done, total ->
                val status = if (total > 0) "saving $progress% ($done/$total)" else "saving…"
                _state.update { it.copy(offlineMapStatus = status) }
            },
            onDone = { error ->
                _state.update { it.copy(error = error, offlineMapStatus = if (error == null) "ready" else "not saved") }
            },
        )
    }

    // -----------------------------------------------------------------------------------------
    // Permissions + location.
    // -----------------------------------------------------------------------------------------

    fun onLocationPermissionResult(granted: Boolean) {
        if (granted) {
            _state.update { it.copy(hasPermission = true, error = null) }
            // The last known fix is requested before live updates start, so the marker can appear
            // before the first fresh fix arrives.
            locationProvider.refreshLastKnown()
            locationProvider.start(DISPLAY_INTERVAL_MILLIS)
        } else {
            _state.update {
                it.copy(
                    hasPermission = false,
                    error = "Location permission is needed to place you on the map.",
                )
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Tagging. The outcome (respawn vs out) follows the game's respawn cooldown.
    // -----------------------------------------------------------------------------------------

    fun onTagClicked() {
        val s = session ?: return
        val current = _state.value
        // Civilians only, and not while the game is paused.
        if (!isCivilian || current.isPaused) return

        val result = if (s.respawnCooldownSeconds > 0) "respawn" else "out"
        val eventId = sessionLog.newEventId()
        val summary = if (result == "respawn") {
            "Tagged — respawning (${s.respawnCooldownSeconds / 60} min)"
        } else {
            "Tagged — out"
        }
        // The same eventId goes into the local log and into postTag.
        val entry = LogEntry(eventId = eventId, type = "tag", at = nowSeconds(), outcome = result, message = summary)
        // The local log record is appended before any network call.
        sessionLog.append(entry)

        notifier.showTagged(summary)

        // For an "out" result the cooldown is 0 or less, so there is no respawn deadline. With a
        // 300 s cooldown, the deadline is now + 300 and the summary reads "5 min". The minutes are
        // divided as integers, so 90 s shows as "1 min".
        val locallyRespawnUntil = if (result == "respawn") nowSeconds() + s.respawnCooldownSeconds else null
        val locallyOut = result == "out"
        _state.update { it.copy(respawnUntil = locallyRespawnUntil, respawnSecondsLeft = s.respawnCooldownSeconds.toLong(), isOut = locallyOut) }

        // In SMS mode nothing comes back, so the local deadline set above stays in place until the
        // ticker clears it.
        if (s.transport == "sms" && s.smsGatewayNumber != null) {
            // In SMS mode a tag is a text to the game's gateway number. Best-effort, fire-and-forget.
            runCatching { smsSender.send(s.smsGatewayNumber, SmsFormat.tag(s.gameId, result)) }
            return
        }

        viewModelScope.launch {
            runCatching { repository.postTag(result, eventId, summary) }
                .onSuccess { body ->
                    if (result == "respawn" && body.respawnUntil != null) {
                        // The server's deadline replaces the local estimate. The ticker counts
                        // down from whichever value was set last.
                        _state.update { it.copy(respawnUntil = body.respawnUntil) }
                    }
                }
                .onFailure { error -> _state.update { it.copy(error = error.message ?: "Could not reach the server") } }
        }
    }

    /** Manual "sync now": pushes the session log to the server on demand. */
    fun syncNow() {
        viewModelScope.launch {
            runCatching { repository.syncLog() }
                .onSuccess {
                    // The count is refreshed right away rather than waiting for the next five-tick
                    // refresh.
                    _state.update { it.copy(error = null, logEntries = sessionLog.readAll().size) }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "Sync failed") }
                }
        }
    }

    /** "Forget game" — clears the stored session. */
    fun forgetGame() {
        repository.clearSession()
    }

    /** The screen is going away for good — release GPS. */
    override fun onCleared() {
        // Live updates were started in onLocationPermissionResult. They are stopped here so GPS
        // does not outlive the screen.
        locationProvider.stop()
    }

    // -----------------------------------------------------------------------------------------
    // Boundary detection. Runs on every fix. A transition is logged, notified and sent to the
    // server — over HTTP, or as an SMS in sms mode.
    // -----------------------------------------------------------------------------------------

    private fun checkBoundary(lat: Double, lon: Double) {
        val s = session ?: return
        // The observer map never computes or commits a breach; it only displays the feed.
        if (s.role == "observer") return
        val polygon = s.boundaryPolygonJson ?: return

        val insideNow = Boundary.contains(polygon, lat, lon)
        val previous = wasInside
        // The baseline is stored before the early return, so the first fix always sets it, even
        // when nothing is reported.
        wasInside = insideNow
        // Act only on a real change. `null` is "no fix judged yet", so a player already OUTSIDE the
        // boundary on their first fix IS an exit and is reported.
        if (previous == insideNow || (previous == null && insideNow)) return
        val direction = if (insideNow) "reentered" else "exited"
        val eventId = sessionLog.newEventId()
        sessionLog.append(
            LogEntry(
                eventId = eventId,
                type = "boundary",
                at = nowSeconds(),
                lat = lat,
                lon = lon,
                eventType = direction,
            )
        )
        if (!insideNow) {
            notifier.showBoundaryExit()
            _state.update { it.copy(boundaryAlert = true) }
        } else if (direction == "reentered") {
            _state.update { it.copy(boundaryAlert = false) }
        }
        // Any transport other than "sms" goes over HTTP. In SMS mode with no gateway number, the
        // event is only recorded in the local log and shown on screen.
        if (s.transport != "sms") {
            viewModelScope.launch {
                runCatching { repository.postBoundaryEvent(direction, lat, lon, eventId) }
            }
            return
        }
        // SMS mode: the boundary event goes out as a text to the gateway number.
        val gateway = s.smsGatewayNumber
        if (gateway != null) {
            runCatching { smsSender.send(gateway, SmsFormat.boundary(s.gameId, direction, lat, lon)) }
        }
    }

    /**
     * The bounding box of the polygon's outer ring (`coordinates[0]`, stored as [lng, lat]).
     * A box, not the polygon: it only frames the map and bounds the offline download, and
     * [Boundary] is what decides the rules.
     */
    private fun parseBounds(polygonJson: String?): BoundaryBounds? {
        if (polygonJson.isNullOrBlank()) return null
        // Malformed JSON, or a shape without a coordinates array, yields null instead of throwing
        // during construction.
        return runCatching {
            val ring = JsonParser.parseString(polygonJson).asJsonObject
                .getAsJsonArray("coordinates")[0].asJsonArray

            // -Double.MAX_VALUE is the most negative double. Double.MIN_VALUE would be the
            // smallest positive value, so it cannot serve as a starting maximum.
            var minLat = Double.MAX_VALUE
            var maxLat = -Double.MAX_VALUE
            var minLon = Double.MAX_VALUE
            var maxLon = -Double.MAX_VALUE
            // GeoJSON stores each vertex as [lng, lat]. For example, the ring
            // [[10,50],[11,51],[10,51]] gives lat 50 to 51 and lon 10 to 11.
            for (point in ring) {
                val vertex = point.asJsonArray
                val lon = vertex[0].asDouble
                val lat = vertex[1].asDouble
                if (lat < minLat) minLat = lat
                if (lat > maxLat) maxLat = lat
                if (lon < minLon) minLon = lon
                if (lon > maxLon) maxLon = lon
            }
            BoundaryBounds(minLat, maxLat, minLon, maxLon)
        }.getOrNull()
    }

    /**
     * Integer division truncates to whole seconds. All deadlines and countdowns here use this
     * unit.
     */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1_000

    private companion object {
        /** Location update interval while the map is shown. */
        const val DISPLAY_INTERVAL_MILLIS = 4_000L

        /** Feed poll period. */
        const val FEED_POLL_MILLIS = 5_000L

        /** Refresh the on-screen event-log count every 5 ticks (≈ every 5 seconds). */
        const val LOG_COUNT_EVERY_TICKS = 5

        /** Observer heartbeat cadence, in ticks. */
        const val HEARTBEAT_EVERY_TICKS = 60
    }
}
