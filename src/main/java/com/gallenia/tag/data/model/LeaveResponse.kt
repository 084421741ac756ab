/*
 * Leave reply whose three fields are nullable and default to null.
 */
package com.gallenia.tag.data.model

data class LeaveResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val alreadyLeft: Boolean? = null
)
