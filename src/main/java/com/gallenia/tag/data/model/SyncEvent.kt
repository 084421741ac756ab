/*
 * One sync event: type and eventId must be given, while timestamp, lat and lon, source, outcome,
 * message and eventType default to null.
 */
package com.gallenia.tag.data.model

data class SyncEvent(
    val type: String,
    val eventId: String,
    val clientTimestamp: Long? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val source: String? = null,
    val outcome: String? = null,
    val message: String? = null,
    val eventType: String? = null
)
