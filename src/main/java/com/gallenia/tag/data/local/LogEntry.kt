package com.gallenia.tag.data.local

/**
 * Local offline log entry. Every event written here carries a UUIDv4
 * `eventId` that identifies it.
 */
data class LogEntry(
    val eventId: String,
    val type: String,
    val at: Long,
    val lat: Double? = null,
    val lon: Double? = null,
    val source: String? = null,
    val outcome: String? = null,
    val eventType: String? = null,
    val message: String? = null,
)
