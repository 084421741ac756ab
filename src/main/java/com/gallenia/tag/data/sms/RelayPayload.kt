package com.gallenia.tag.data.sms

// Payload exchanged via SMS relay.
data class RelayPayload(
    val id: String? = null,
    val kind: String,
    val gameId: String,
    val senderPhone: String,
    val eventId: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val eventType: String? = null,
    val outcome: String? = null,
    val message: String? = null,
)
