/*
 * Carries a relayed boundary event; source defaults to "sms", and the lat/lon coordinates are
 * optional.
 */
package com.gallenia.tag.data.model

data class RelayBoundaryRequest(
    val source: String = "sms",
    val hostToken: String,
    val senderPhone: String,
    val eventId: String,
    val eventType: String,
    val lat: Double? = null,
    val lon: Double? = null
)
