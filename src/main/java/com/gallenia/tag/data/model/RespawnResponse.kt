/*
 * Holds a respawn reply; ok and status are both nullable and default to null, so callers must
 * check them.
 */
package com.gallenia.tag.data.model

data class RespawnResponse(
    val ok: Boolean? = null,
    val status: String? = null
)
