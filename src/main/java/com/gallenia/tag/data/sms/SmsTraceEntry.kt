package com.gallenia.tag.data.sms

/** One SMS sent or received by this app. */
data class SmsTraceEntry(
    val at: Long,
    val direction: String?,
    val peer: String?,
    val text: String?,
    val note: String? = null,
)
