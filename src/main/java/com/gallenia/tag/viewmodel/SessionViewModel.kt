package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.local.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the current game session. */
class SessionViewModel(private val repository: GameRepository) : ViewModel() {

    /**
     * Seeded from the repository at construction, so the first collector gets the stored session
     * at once.
     */
    private val _session = MutableStateFlow<Session?>(repository.session())
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** Re-reads the session from the repository. */
    fun refresh() {
        _session.value = repository.session()
    }

    /** Clears the stored session. */
    fun leave() {
        // Storage is cleared first, then null is emitted directly.
        repository.clearSession()
        _session.value = null
    }
}
