/*
 * Request body naming a player and tag outcome, plus optional event metadata.
 */
package com.gallenia.tag.data.model

data class TagRequest(
    val playerId: String,
    val outcome: String,
    val clientTimestamp: Long? = null,
    val eventId: String? = null,
    val message: String? = null
)
