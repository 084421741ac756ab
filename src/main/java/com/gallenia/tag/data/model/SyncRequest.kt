/*
 * Pairs a required playerId with a list of SyncEvent items; neither may be null.
 */
package com.gallenia.tag.data.model

data class SyncRequest(
    val playerId: String,
    val events: List<SyncEvent>
)
