/*
 * Boundary event record with six nullable fields, including separate client and received
 * timestamps.
 */
package com.gallenia.tag.data.model

data class ObserverBoundaryEvent(
    val playerId: String? = null,
    val eventType: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val clientTimestamp: Long? = null,
    val receivedAt: Long? = null
)
