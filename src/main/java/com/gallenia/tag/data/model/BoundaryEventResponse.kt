package com.gallenia.tag.data.model

/** Response of a boundary-event report. */
data class BoundaryEventResponse(
    val ok: Boolean? = null,
    val duplicate: Boolean? = null,
)
