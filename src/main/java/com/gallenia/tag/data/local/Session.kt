package com.gallenia.tag.data.local

/** Serializable session, persisted as JSON in SharedPreferences by [SessionStore]. */
data class Session(
    val playerId: String,
    val role: String,
    val gameId: String,
    val hostToken: String?,
    val smsGatewayNumber: String?,
    val updateIntervalSeconds: Int,
    val respawnCooldownSeconds: Int,
    val boundaryPolygonJson: String?,
    val endsAt: Long?,
    /** Transport channel; defaults to "data". */
    val transport: String? = "data",
    /** Player-entered display name, or null when none was given. */
    val displayName: String? = null,
)
