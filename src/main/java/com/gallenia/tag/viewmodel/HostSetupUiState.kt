/*
 * Host setup form state, with duration, interval and cooldown kept as strings rather than numbers.
 */
package com.gallenia.tag.viewmodel

data class HostSetupUiState(
    val durationMinutes: String = "60",
    val updateIntervalMinutes: String = "5",
    val respawnCooldownMinutes: String = "10",
    val smsRelayNumber: String = "",
    val isCreating: Boolean = false,
    val error: String? = null,
    val created: Boolean = false
)
