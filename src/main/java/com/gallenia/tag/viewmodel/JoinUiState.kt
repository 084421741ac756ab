package com.gallenia.tag.viewmodel

import com.gallenia.tag.data.model.Transport

/**
 * UI state of the join screen. [mode] selects the flow, e.g. `"civilian"`.
 */
data class JoinUiState(
    val mode: String,
    val gameId: String = "",
    val displayName: String = "",
    val transport: Transport = Transport.DATA,
    val phoneNumber: String = "",
    val isJoining: Boolean = false,
    val error: String? = null,
    val joined: Boolean = false,
) {
    /**
     * The match is exact and case-sensitive, so any other mode, even "Civilian", is not civilian.
     */
    val isCivilian: Boolean get() = mode == "civilian"
}
