package com.gallenia.tag.data.model

import com.google.gson.JsonElement

/**
 * The game settings a join returns. Every field is nullable; boundaryPolygon is a GeoJSON Polygon.
 */
data class GameConfigDto(
    val gameId: String? = null,
    val updateIntervalSeconds: Int? = null,
    val respawnCooldownSeconds: Int? = null,
    val boundaryPolygon: JsonElement? = null,
    val endsAt: Long? = null
)
