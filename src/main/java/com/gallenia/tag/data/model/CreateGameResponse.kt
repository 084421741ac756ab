package com.gallenia.tag.data.model

/**
 * Response of game creation. All fields are optional and default to null.
 */
data class CreateGameResponse(
    val gameId: String? = null,
    val status: String? = null,
    val hostToken: String? = null,
    val smsRelayNumber: String? = null,
    val durationSeconds: Int? = null,
    val endsAt: Long? = null,
)
