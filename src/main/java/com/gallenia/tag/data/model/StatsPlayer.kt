/*
 * Holds one player's stats entry: who they are, their status, respawn and leave times, how often
 * they were tagged, and their tag and boundary event lists; every field defaults to null except
 * timesTagged, which defaults to zero.
 */
package com.gallenia.tag.data.model

data class StatsPlayer(
    val playerId: String? = null,
    val role: String? = null,
    val displayName: String? = null,
    val status: String? = null,
    val respawnUntil: Long? = null,
    val leftAt: Long? = null,
    val timesTagged: Int = 0,
    val tags: List<StatsTag>? = null,
    val boundaryEvents: List<StatsBoundaryEvent>? = null
)
