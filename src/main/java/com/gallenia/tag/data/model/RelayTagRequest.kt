/*
 * Holds a relayed tag request; source defaults to "sms", message is optional, and the rest are
 * required.
 */
package com.gallenia.tag.data.model

data class RelayTagRequest(
    val source: String = "sms",
    val hostToken: String,
    val senderPhone: String,
    val eventId: String,
    val outcome: String,
    val message: String? = null
)
