/*
 * Reply to a tag request; every field is nullable and defaults to null.
 */
package com.gallenia.tag.data.model

data class TagResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val respawnUntil: Long? = null,
    val duplicate: Boolean? = null
)
