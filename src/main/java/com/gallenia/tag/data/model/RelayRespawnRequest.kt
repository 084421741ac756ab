/*
 * Holds a relayed respawn request; source defaults to "sms" and every other field is required.
 */
package com.gallenia.tag.data.model

data class RelayRespawnRequest(
    val source: String = "sms",
    val hostToken: String,
    val senderPhone: String,
    val eventId: String
)
