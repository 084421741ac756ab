/*
 * Carries a relayed leave event with no coordinates; source defaults to "sms".
 */
package com.gallenia.tag.data.model

data class RelayLeaveRequest(
    val source: String = "sms",
    val hostToken: String,
    val senderPhone: String,
    val eventId: String
)
