/*
 * Holds a join reply; every field is nullable and defaults to null, so callers must null-check.
 */
package com.gallenia.tag.data.model

data class JoinResponse(
    val playerId: String? = null,
    val role: String? = null,
    val displayName: String? = null,
    val smsGatewayNumber: String? = null,
    val game: GameConfigDto? = null
)
