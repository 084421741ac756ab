package com.gallenia.tag.data.model

import com.google.gson.JsonElement

/** Body for creating a game. boundaryPolygon is a GeoJSON Polygon (see [DefaultBoundary]). */
data class CreateGameRequest(
    val updateIntervalSeconds: Int,
    val respawnCooldownSeconds: Int,
    val durationSeconds: Int,
    val boundaryPolygon: JsonElement,
    val smsRelayNumber: String? = null,
)
