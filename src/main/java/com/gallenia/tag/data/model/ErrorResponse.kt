package com.gallenia.tag.data.model

/** Shared error-response schema: `{ error, code }`. */
data class ErrorResponse(
    val error: String? = null,
    val code: String? = null,
)
