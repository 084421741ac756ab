/*
 * Holds one boundary event; every field is nullable with a null default, so any of them may be
 * missing.
 */
package com.gallenia.tag.data.model

data class StatsBoundaryEvent(
    val eventType: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val at: Long? = null,
    val clientTimestamp: Long? = null
)
