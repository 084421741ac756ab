/*
 * Groups the game, the player list and the counts; each part defaults to null.
 */
package com.gallenia.tag.data.model

data class StatsResponse(
    val game: StatsGame? = null,
    val players: List<StatsPlayer>? = null,
    val counts: StatsCounts? = null
)
