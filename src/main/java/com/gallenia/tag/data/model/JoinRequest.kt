package com.gallenia.tag.data.model

/**
 * Body for joining a game. Only role is required; an observer also sends the host token.
 */
data class JoinRequest(
    val role: String,
    val transport: String? = null,
    val displayName: String? = null,
    val phoneNumber: String? = null,
    val hostToken: String? = null
)
