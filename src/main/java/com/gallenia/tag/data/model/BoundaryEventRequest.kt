package com.gallenia.tag.data.model

/** Body for boundary-event reports; eventId identifies the event. */
data class BoundaryEventRequest(
    val playerId: String,
    val eventType: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val clientTimestamp: Long? = null,
    val eventId: String? = null,
)
