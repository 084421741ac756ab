/*
 * Carries a relayed location update; unlike the boundary request, lat and lon are required.
 */
package com.gallenia.tag.data.model

data class RelayLocationRequest(
    val source: String = "sms",
    val hostToken: String,
    val senderPhone: String,
    val eventId: String,
    val lat: Double,
    val lon: Double
)
