/*
 * Holds a game summary whose four fields are all nullable and default to null.
 */
package com.gallenia.tag.data.model

data class StatsGame(
    val gameId: String? = null,
    val status: String? = null,
    val createdAt: Long? = null,
    val endsAt: Long? = null
)
