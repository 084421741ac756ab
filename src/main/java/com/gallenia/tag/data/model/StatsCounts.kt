/*
 * Holds three event counts, each defaulting to zero when not supplied.
 */
package com.gallenia.tag.data.model

data class StatsCounts(
    val locationEvents: Int = 0,
    val tagEvents: Int = 0,
    val boundaryEvents: Int = 0
)
