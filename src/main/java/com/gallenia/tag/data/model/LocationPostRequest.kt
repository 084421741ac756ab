/*
 * Location upload: id and coordinates are required, while timestamp and event id default to null.
 */
package com.gallenia.tag.data.model

data class LocationPostRequest(
    val playerId: String,
    val lat: Double,
    val lon: Double,
    val clientTimestamp: Long? = null,
    val eventId: String? = null
)
