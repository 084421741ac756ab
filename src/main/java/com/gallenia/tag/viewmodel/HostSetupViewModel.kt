/*
 * Collects host game settings as text, validates them and creates a game through GameRepository.
 * Each field handler cleans its input into HostSetupUiState and clears any shown error.
 * onCreateClicked parses and checks the fields, then runs the create call in viewModelScope with
 * the drafted play area or DefaultBoundary. On success the shared PlayAreaDraft is cleared and
 * created is set, while any failure becomes an error message with isCreating reset.
 */
package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.gallenia.tag.data.GameRepository
import com.gallenia.tag.data.PlayAreaDraft
import com.gallenia.tag.data.model.ApiException
import com.gallenia.tag.data.model.DefaultBoundary
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hosting a game: validates the timing and relay settings and creates the game.
 * The play area is taken from [PlayAreaDraft], or the default boundary if none was drawn.
 */
class HostSetupViewModel(
    private val repository: GameRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(HostSetupUiState())
    val state: StateFlow<HostSetupUiState> = _state.asStateFlow()

    /** The play area currently drafted for the new game. */
    val playArea: StateFlow<JsonObject?> = PlayAreaDraft.polygon

    fun onDurationChange(value: String) {
        // Non-digit characters are dropped, so "1a5" is stored as "15"; editing any field also
        // clears a previous error.
        _state.update { it.copy(durationMinutes = value.filter(Char::isDigit), error = null) }
    }

    fun onIntervalChange(value: String) {
        _state.update { it.copy(updateIntervalMinutes = value.filter(Char::isDigit), error = null) }
    }

    fun onCooldownChange(value: String) {
        _state.update { it.copy(respawnCooldownMinutes = value.filter(Char::isDigit), error = null) }
    }

    fun onRelayChange(value: String) {
        _state.update { it.copy(smsRelayNumber = value.trim(), error = null) }
    }

    fun onCreatedHandled() {
        _state.update { it.copy(created = false) }
    }

    fun onCreateClicked() {
        val s = _state.value
        // Empty text, or a digit string too large for Int, parses to null and is then rejected by
        // validate.
        val duration = s.durationMinutes.toIntOrNull()
        val interval = s.updateIntervalMinutes.toIntOrNull()
        val cooldown = s.respawnCooldownMinutes.toIntOrNull()
        // A blank relay becomes null, which skips the format check and sends no relay number.
        val relay = s.smsRelayNumber.takeUnless { it.isBlank() }

        val validationError = validate(duration, interval, cooldown, relay)
        if (validationError != null) {
            _state.update { it.copy(error = validationError) }
            return
        }

        _state.update { it.copy(isCreating = true, error = null) }
        // validate returns null only when duration, interval and cooldown are all non-null, which
        // the !! operators below rely on; for example an interval of 2 minutes is sent as 120.
        viewModelScope.launch {
            try {
                val area: JsonElement = PlayAreaDraft.polygon.value ?: DefaultBoundary.polygon
                // Minutes are sent to the server as seconds.
                repository.createGameAndJoinAsObserver(
                    interval!! * 60,
                    cooldown!! * 60,
                    duration!! * 60,
                    relay,
                    area,
                )
                // The draft is cleared only after a successful create, so a failed attempt keeps
                // the drawn area for a retry.
                PlayAreaDraft.clear()
                // created stays true until the screen calls onCreatedHandled.
                _state.update { it.copy(isCreating = false, created = true) }
            } catch (e: ApiException) {
                _state.update { it.copy(isCreating = false, error = e.message) }
            } catch (e: IOException) {
                _state.update {
                    it.copy(isCreating = false, error = "Can't reach the server (${e.message ?: "no connection"}). Check your connection.")
                }
            } catch (e: Exception) {
                _state.update { it.copy(isCreating = false, error = e.message ?: "Something went wrong") }
            }
        }
    }

    private fun validate(
        duration: Int?,
        interval: Int?,
        cooldown: Int?,
        relay: String?,
    ): String? {
        // Checks run in order, both bounds are inclusive, and only the first failure is reported,
        // so duration 3 with interval 0 shows only the duration message.
        if (duration == null || duration !in 5..720) return "Duration must be between 5 and 720 minutes"
        if (interval == null || interval !in 1..10) return "Update interval must be between 1 and 10 minutes"
        if (cooldown == null || cooldown !in 0..60) return "Respawn cooldown must be between 0 and 60 minutes"
        if (relay != null && !RELAY_NUMBER.matches(relay)) return "Relay number must look like +420123456789"
        return null
    }

    private companion object {
        /**
         * Requires a leading plus sign, a first digit from 1 to 9 and then 6 to 14 more digits, so
         * 8 to 16 characters in total.
         */
        val RELAY_NUMBER = Regex("^\\+[1-9]\\d{6,14}$")
    }
}
