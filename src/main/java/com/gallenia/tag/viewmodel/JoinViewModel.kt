/*
 * Keeps the join form in one state flow and turns it into a single repository join call. Each
 * input handler changes one field and clears any shown error. onJoinClicked validates a snapshot,
 * sets isJoining, then joins in viewModelScope, ending with either joined set or an error message.
 * The UI reacts to joined, then calls onJoinedHandled.
 */
package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.model.ApiException
import com.gallenia.tag.data.model.Transport

import java.io.IOException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class JoinViewModel(
    private val repository: GameRepository,
    mode: String,
) : ViewModel() {

    /**
     * Mode is fixed at construction, and no handler changes it later.
     */
    private val _state = MutableStateFlow(JoinUiState(mode = mode))
    val state: StateFlow<JoinUiState> = _state.asStateFlow()

    fun onGameIdChange(value: String) = _state.update {
        // Normalizes the ID as typed, so " ab12 " is stored as "AB12" and both validation and join
        // see that value.
        it.copy(gameId = value.uppercase().trim(), error = null)
    }

    fun onDisplayNameChange(value: String) = _state.update { it.copy(displayName = value, error = null) }

    fun onTransportChange(value: Transport) = _state.update { it.copy(transport = value, error = null) }

    fun onPhoneNumberChange(value: String) = _state.update { it.copy(phoneNumber = value.trim(), error = null) }

    /** Clears the one-shot joined flag once the UI has handled it. */
    fun onJoinedHandled() = _state.update { it.copy(joined = false) }

    fun onJoinClicked() {
        // Read once here, so edits made while the request runs don't change what is sent.
        val current = _state.value
        validate(current)?.let { error ->
            _state.update { it.copy(error = error) }
            return
        }
        // Set before launching so the UI can show progress at once, and every outcome below resets
        // it.
        _state.update { it.copy(isJoining = true, error = null) }

        viewModelScope.launch {
            try {
                repository.join(
                    gameId = current.gameId,
                    role = current.mode,
                    // Transport only applies to civilians.
                    transport = if (current.isCivilian) current.transport.wire else null,
                    // A blank name is sent as null.
                    displayName = current.displayName.ifBlank { null },
                    // The phone number is only sent for SMS civilians.
                    phoneNumber = if (current.isCivilian && current.transport == Transport.SMS) {
                        current.phoneNumber
                    } else null,
                    null,
                )
                _state.update { it.copy(isJoining = false, joined = true) }
            } catch (e: ApiException) {
                _state.update { it.copy(isJoining = false, error = e.message) }
            } catch (e: IOException) {
                // Network failures get a connection hint, with "no connection" used when the
                // exception has no message.
                _state.update {
                    it.copy(
                        isJoining = false,
                        error = "Can't reach the server (${e.message ?: "no connection"}). Check your connection.",
                    )
                }
            } catch (e: Exception) {
                // This catch is last because Kotlin uses the first matching clause.
                _state.update { it.copy(isJoining = false, error = e.message ?: "Something went wrong") }
            }
        }
    }

    /**
     * Checks run in order and return the first failing message, or null when the form can be sent.
     */
    private fun validate(state: JoinUiState): String? = when {
        state.gameId.isBlank() -> "Enter a Game ID"
        // SMS civilians must give a phone number.
        state.isCivilian && state.transport == Transport.SMS && state.phoneNumber.isBlank() ->
            "Phone number is required for SMS mode"
        else -> null
    }
}
