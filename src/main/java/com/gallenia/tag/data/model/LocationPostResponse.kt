/*
 * Location upload reply; all four fields are nullable and default to null.
 */
package com.gallenia.tag.data.model

data class LocationPostResponse(
    val ok: Boolean? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val updatedAt: Long? = null
)
