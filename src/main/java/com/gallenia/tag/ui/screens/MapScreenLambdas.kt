/*
 * Holds composable content lambdas for the map screen's buttons, labels and warning banner as
 * top-level values, so each is created once and reused on every recomposition. Lambdas with a
 * RowScope receiver fit the content slot of Material 3 buttons, while the two without a receiver
 * fit slots that take plain composable content.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val syncLogNow: @Composable RowScope.() -> Unit = { Text("Sync log now") }

/**
 * The labelSmall style keeps this diagnostics line smaller than the other labels.
 */
internal val versionLabel: @Composable RowScope.() -> Unit = {
    Text(
        "v0.1.0.53 · diagnostics",
        style = MaterialTheme.typography.labelSmall,
    )
}

internal val fitPlayAreaLabel: @Composable RowScope.() -> Unit = { Text("Fit play area") }

internal val saveMapOfflineLabel: @Composable RowScope.() -> Unit = { Text("Save map for offline") }

/**
 * This has no RowScope receiver, so the padding sits on the Text itself rather than coming from a
 * button.
 */
internal val myLocationLabel: @Composable () -> Unit = {
    Text(
        "My location",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
    )
}

internal val taggedButtonLabel: @Composable RowScope.() -> Unit = { Text("I've been tagged") }

internal val backToMenuButtonLabel: @Composable RowScope.() -> Unit = { Text("Back to menu") }

internal val leaveGameOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Leave game") }

/**
 * The onErrorContainer colour is only readable over an error-container background, which the
 * caller must supply.
 */
internal val leftPlayAreaText: @Composable () -> Unit = {
    Text(
        "You left the play area!",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

internal val respawnNowLabel: @Composable RowScope.() -> Unit = { Text("Respawn now") }

internal val syncAndSeeResultsLabel: @Composable RowScope.() -> Unit = { Text("Sync & see results") }

/**
 * This has the same text as backToMenuButtonLabel but is a separate value, so either can change
 * without affecting the other.
 */
internal val backToMenuTextLabel: @Composable RowScope.() -> Unit = { Text("Back to menu") }

/**
 * This is a separate value from leaveGameOutlinedLabel despite having the same text.
 */
internal val leaveGameTextLabel: @Composable RowScope.() -> Unit = { Text("Leave game") }
