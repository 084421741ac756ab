/*
 * Holds one player's entry in the observer feed, with a position and an update time; every field
 * may be null and defaults to null.
 */
package com.gallenia.tag.data.model

data class ObserverFeedPlayer(
    val playerId: String? = null,
    val role: String? = null,
    val displayName: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val updatedAt: Long? = null
)
