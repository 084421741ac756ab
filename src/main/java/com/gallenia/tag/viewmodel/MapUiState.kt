/*
 * Immutable snapshot of the map screen: player role and position, game boundary, countdown timers,
 * player and boundary-event feeds, plus SMS relay diagnostics. One derived property folds the out
 * and respawn fields into a single pause flag.
 */
package com.gallenia.tag.viewmodel

import com.gallenia.tag.data.model.FeedPlayer
import com.gallenia.tag.data.model.ObserverBoundaryEvent
import com.gallenia.tag.data.model.ObserverFeedPlayer

/**
 * Every property has a default, so MapUiState() is a valid starting state: unknown values are
 * null, lists are empty and counters are 0.
 */
data class MapUiState(
    val role: String? = null,
    val gameId: String? = null,
    val transport: String? = null,
    val smsGatewayNumber: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val boundaryGeoJson: String? = null,
    val boundaryBounds: BoundaryBounds? = null,
    val displayName: String? = null,
    val secondsRemaining: Long? = null,
    val feedPlayers: List<FeedPlayer> = emptyList(),
    val observerPlayers: List<ObserverFeedPlayer> = emptyList(),
    val observerBoundaryEvents: List<ObserverBoundaryEvent> = emptyList(),
    val hasPermission: Boolean = false,
    val error: String? = null,
    val boundaryAlert: Boolean = false,
    val respawnUntil: Long? = null,
    val respawnSecondsLeft: Long = 0,
    val isOut: Boolean = false,
    val logEntries: Int = 0,
    val offlineMapStatus: String? = null,
    val isGameOver: Boolean = false,
    /** Diagnostic counters for the SMS relay. */
    val relayReceived: Int = 0,
    val relayForwarded: Int = 0,
    val relayPending: Int = 0,
    val relayLastError: String? = null,
    /** Recent SMS trace lines. */
    val smsTrace: List<String> = emptyList(),
    /** The backend host of this session. */
    val backendHost: String? = null,
    /** Whether diagnostics are shown. */
    val showDiagnostics: Boolean = false,
) {
    /**
     * Computed on each read and declared in the body, so it is not part of equals or copy. True
     * when out or when any respawn deadline is set, even after respawnSecondsLeft reaches 0.
     */
    val isPaused: Boolean get() = isOut || respawnUntil != null
}
