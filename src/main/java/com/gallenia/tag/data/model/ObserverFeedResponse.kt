/*
 * Groups player entries and boundary events with two timestamps; all fields may be null.
 */
package com.gallenia.tag.data.model

data class ObserverFeedResponse(
    val players: List<ObserverFeedPlayer>? = null,
    val boundaryEvents: List<ObserverBoundaryEvent>? = null,
    val generatedAt: Long? = null,
    val endsAt: Long? = null
)
