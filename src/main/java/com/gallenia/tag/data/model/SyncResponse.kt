/*
 * Defaults accepted and duplicates to zero and ok to null when they are not given.
 */
package com.gallenia.tag.data.model

data class SyncResponse(
    val ok: Boolean? = null,
    val accepted: Int = 0,
    val duplicates: Int = 0
)
