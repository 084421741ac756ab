/*
 * Request body for leaving, carrying only a required, non-null player id.
 */
package com.gallenia.tag.data.model

data class LeaveRequest(
    val playerId: String
)
