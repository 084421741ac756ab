package com.gallenia.tag.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gallenia.tag.viewmodel.BoundaryBounds
import com.gallenia.tag.viewmodel.MapViewModel

@Composable
private fun MapScreenColumnContent(
    model: MapViewModel,
    relayPermissionGranted: Boolean,
    smsTransportEnabled: Boolean,
    smsPermissionGranted: Boolean,
    uiState: State<MapUiState>,
    boundsState: MutableState<BoundaryBounds?>,
) {
    Column(
        modifier              = Modifier.padding(12.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // Role is compared as exact lowercase strings below; a null or unknown role shows "?" and
        // falls into every non-observer branch.
        Text(
            text  = "Role: ${uiState.value.role ?: "?"}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // A blank name is treated like a missing one and hides the line.
        uiState.value.displayName?.takeIf { it.isNotBlank() }
            ?.let { name ->
                Text(
                    text  = "You: $name",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        // With no game ID neither the observer nor the player line is drawn.
        uiState.value.gameId?.let { gid ->
            // Observers see the bare Game ID so they can share it with players.
            if (uiState.value.role == "observer") {
                Text(
                    text  = gid,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    text  = "Share this Game ID with players",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    text  = "Game: $gid",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This counts the feed entries, so it only reflects what the mafia feed currently holds.
        if (uiState.value.role == "mafia") {
            Text(
                text  = "Civilians visible: ${uiState.value.feedPlayers.size}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Shown only while location permission is held; without permission nothing appears here,
        // even though lat is still null.
        if (uiState.value.lat == null && uiState.value.hasPermission) {
            Text(
                text  = "Waiting for GPS…",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Pending log upload, not shown to observers.
        if (uiState.value.role != "observer" && uiState.value.logEntries > 0) {
            Text(
                text  = "Pending upload: ${uiState.value.logEntries}",
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = model::forceLogUpload) {
                Text("Upload Pending Logs", style = MaterialTheme.typography.labelSmall)
            }
        }

        // Always offered, for every role and even with no log entries.
        TextButton(onClick = model::sendLogs) {
            Text("Export Debug Logs", style = MaterialTheme.typography.labelSmall)
        }

        if (uiState.value.showDiagnostics) {
            Text(
                text  = "build 2026-09-23 13:24",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Which backend this build points at.
            uiState.value.backendHost?.let { host ->
                Text(
                    text  = "via ${host.removePrefix("https://")}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Unlike the pending-upload line, this count appears even at zero, so diagnostics
            // always show the log size for players.
            if (uiState.value.role != "observer") {
                Text(
                    text  = "Log entries: ${uiState.value.logEntries}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Observer SMS relay counters and relay health.
            if (uiState.value.role == "observer") {
                Text(
                    text  = "Relay: ${uiState.value.relayReceived} in · " +
                        "${uiState.value.relayForwarded} out · " +
                        "${uiState.value.relayPending} queued",
                    style = MaterialTheme.typography.labelSmall,
                )
                // This flag comes from the caller rather than uiState, so it can change without a
                // new MapUiState.
                if (!relayPermissionGranted) {
                    Text(
                        text  = "SMS permission missing — the relay cannot work.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Appears only while relayLastError is non-null, so clearing it removes the line.
                uiState.value.relayLastError?.let { err ->
                    Text(
                        text  = "Relay error: $err",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        // SMS-mode readiness: the game's relay number plus SMS permission.
        if (smsTransportEnabled) {
            val gateway = uiState.value.smsGatewayNumber
            // Order matters: a missing relay number wins over a missing permission, so only one
            // problem shows at a time and the ready line appears only when both are present.
            when {
                gateway == null -> Text(
                    text  = "No relay number in this game — SMS mode can't send.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                !smsPermissionGranted -> Text(
                    text  = "SMS permission is needed to text your location.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                else -> Text(
                    text  = "Transport: SMS → $gateway",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Offer the game boundary's bounds.
        uiState.value.boundaryBounds?.let { b ->
            TextButton(onClick = { onBoundsClick(b, boundsState) }) {
                Text("Use boundary bounds", style = MaterialTheme.typography.labelSmall)
            }
        }

        // Offline-map status, with a retry while it is "not saved".
        uiState.value.offlineMapStatus?.let { status ->
            Text(
                text  = "Offline map: $status",
                style = MaterialTheme.typography.bodySmall,
            )
            // Exact string match, so any other status text, including a differently cased one,
            // shows no retry button.
            if (status == "not saved") {
                TextButton(onClick = model::downloadOfflineMap) {
                    Text("Retry saving offline map", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
