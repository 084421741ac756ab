/*
 * One tag record, with outcome, message and two times, all nullable and defaulting to null.
 */
package com.gallenia.tag.data.model

data class StatsTag(
    val outcome: String? = null,
    val message: String? = null,
    val at: Long? = null,
    val clientTimestamp: Long? = null
)
