/*
 * Keeps the stats screen state in a StateFlow and reloads it once on creation and again on each
 * load call. A load first resets its flags, then, in a coroutine, syncs the game log and fetches
 * the stats, writing both results into the state. Fetch errors are sorted by kind: a 409 sets
 * gameNotOverYet with no error text, a network failure gets a connection message, and anything
 * else shows its own message.
 */
package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.model.ApiException

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the stats screen: sync the game log, then pull the stats.
 */
class StatsViewModel(private val repository: GameRepository) : ViewModel() {

    /**
     * selfPlayerId is read from the session only here, at construction; load never changes it.
     */
    private val _state = MutableStateFlow(
        StatsUiState(selfPlayerId = repository.session()?.playerId),
    )
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Clearing error and gameNotOverYet first stops an earlier failure from showing during the
        // new attempt; old sync and stats stay until replaced.
        _state.update { it.copy(isLoading = true, error = null, gameNotOverYet = false) }
        viewModelScope.launch {
            // Sync first. A failure there only leaves the sync result empty;
            // the stats are still fetched.
            val syncResult = runCatching { repository.syncLog() }
            try {
                val stats = repository.fetchStats()
                _state.update {
                    it.copy(
                        isLoading = false,
                        sync = syncResult.getOrNull(),
                        stats = stats,
                    )
                }
            } catch (e: ApiException) {
                // With status 409, error is null and gameNotOverYet is true; with status 500,
                // error is the exception message and gameNotOverYet is false.
                _state.update {
                    it.copy(
                        isLoading = false,
                        sync = syncResult.getOrNull(),
                        error = if (e.status == 409) null else e.message,
                        gameNotOverYet = e.status == 409,
                    )
                }
            } catch (e: IOException) {
                // The sync field is not set here or in the last branch, so any sync result from an
                // earlier load stays.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = "Can't reach the server (${e.message ?: "no connection"}). " +
                                "Check your connection.",
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isLoading = false, error = e.message ?: "Something went wrong")
                }
            }
        }
    }
}
