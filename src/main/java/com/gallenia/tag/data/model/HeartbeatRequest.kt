package com.gallenia.tag.data.model

/**
 * Observer heartbeat: relay health (SMS permission, received / forwarded / queued counts) and a note.
 */
data class HeartbeatRequest(
    val playerId: String,
    val hostToken: String,
    val receiveSmsGranted: Boolean,
    val received: Int,
    val forwarded: Int,
    val queued: Int,
    val note: String? = null
)
