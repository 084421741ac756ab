package com.gallenia.tag.data.model

/**
 * Error carrying a status and an optional machine-readable error code.
 */
class ApiException(
    val status: Int,
    val code: String?,
    message: String,
) : Exception(message)
