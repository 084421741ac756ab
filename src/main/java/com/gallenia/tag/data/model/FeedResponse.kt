package com.gallenia.tag.data.model

/**
 * The mafia feed; players defaults to null rather than empty.
 */
data class FeedResponse(
    val players: List<FeedPlayer>? = null
)
