package com.gallenia.tag.viewmodel

import com.gallenia.tag.data.model.StatsResponse
import com.gallenia.tag.data.model.SyncResponse

/** Everything the stats screen shows: the sync report and the stats. */
data class StatsUiState(
    val isLoading: Boolean = true,
    val sync: SyncResponse? = null,
    val stats: StatsResponse? = null,
    val error: String? = null,
    /** The server answered 409: the game isn't over yet. */
    val gameNotOverYet: Boolean = false,
    /** Player id of the current session, if any. */
    val selfPlayerId: String? = null,
)
