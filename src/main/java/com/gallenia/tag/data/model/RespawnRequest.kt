/*
 * Holds the one player id that a respawn request carries.
 */
package com.gallenia.tag.data.model

data class RespawnRequest(
    val playerId: String
)
