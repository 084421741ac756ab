package com.gallenia.tag.data.model

/**
 * One civilian in the mafia feed. Every field is nullable; radiusMeters is the circle drawn around
 * the position.
 */
data class FeedPlayer(
    val playerId: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val radiusMeters: Double? = null
)
