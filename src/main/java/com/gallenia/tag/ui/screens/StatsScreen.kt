/*
 * Renders the post-game results screen from a StatsViewModel's state, showing a loading spinner, a
 * log-sync summary, any error, a notice while the game is still running, then a game header, event
 * counts and one card per player. StatsScreen reads each state field on its own, so several of
 * these sections can appear together. PlayerResult works out a player's role and elimination from
 * plain strings, picks an icon and lists their tags and boundary events. The clock helper turns
 * epoch seconds into a local hours-and-minutes label for all of these times.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenia.tag.AppGraph
import com.gallenia.tag.R
import com.gallenia.tag.data.model.StatsPlayer
import com.gallenia.tag.viewmodel.StatsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StatsScreen(onBack: () -> Unit) {
    // The factory runs only when the current ViewModelStoreOwner holds no StatsViewModel yet, so
    // AppGraph.repository is read once per owner and the same instance survives recomposition and
    // configuration changes.
    val vm: StatsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { StatsViewModel(AppGraph.repository) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and the delegated read makes each
    // change to state recompose this screen.
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Results", style = MaterialTheme.typography.headlineSmall)
            Image(
                painter = painterResource(R.drawable.art_results_banner),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(76.dp),
                contentScale = ContentScale.FillBounds,
            )
            // Loading, sync, error and stats are separate fields, so the spinner can show next to
            // an error or earlier stats.
            if (state.isLoading) CircularProgressIndicator()
            state.sync?.let {
                Text("Log synced: ${it.accepted} new, ${it.duplicates} already known", style = MaterialTheme.typography.bodySmall)
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (state.gameNotOverYet) {
                Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
                    Text("Results become available after the game ends.", modifier = Modifier.padding(14.dp))
                }
            }

            state.stats?.let { s ->
                s.game?.let { Text("Game ${it.gameId} · ${it.status}") }
                s.counts?.let { Text("Locations ${it.locationEvents} · Tags ${it.tagEvents} · Boundaries ${it.boundaryEvents}", style = MaterialTheme.typography.bodySmall) }
                // A card is marked as the viewer's own when its playerId equals
                // state.selfPlayerId.
                s.players?.forEach { PlayerResult(it, state.selfPlayerId == it.playerId) }
            }

            Spacer(Modifier.height(8.dp))
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back to menu") }
        }
    }
}

@Composable
private fun PlayerResult(player: StatsPlayer, isSelf: Boolean) {
    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Fall back to a shortened player id when no display name is set
            val name = player.displayName?.takeIf { it.isNotBlank() } ?: player.playerId?.take(8)
            // Roles are matched by exact, case-sensitive string, so any other value, null
            // included, is drawn with the civilian icon.
            val isMafia = player.role == "mafia"
            val isObserver = player.role == "observer"
            // Having a leftAt time counts as eliminated even when status is not "out".
            val eliminated = player.leftAt != null || player.status == "out"
            // Grayed icons mark players who left or were eliminated
            val iconRes = when {
                isObserver -> R.drawable.art_eye
                isMafia && eliminated -> R.drawable.art_mafia_gray
                isMafia -> R.drawable.art_mafia
                eliminated -> R.drawable.art_civilian_gray
                else -> R.drawable.art_civilian
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text("$name · ${player.role}${if (isSelf) " (you)" else ""}", style = MaterialTheme.typography.titleSmall)
            }
            // leftAt wins over status, so a player who left and was also out shows the leave time
            // rather than "Eliminated"; any other status is printed as it is.
            if (player.leftAt != null) Text("Left the game at ${clock(player.leftAt)}") else
                if (player.status == "out") Text("Eliminated") else Text("Status: ${player.status}")
            Text("Tags received: ${player.timesTagged}")
            player.tags?.forEach { t ->
                Text("• ${clock(t.at)} — ${t.message ?: "Tagged (${t.outcome})"}", style = MaterialTheme.typography.bodySmall)
            }
            // The takeIf drops an empty list, so no bare "Boundary:" line appears when the list is
            // empty or null.
            player.boundaryEvents?.takeIf { it.isNotEmpty() }?.let { events ->
                Text(
                    "Boundary: ${events.joinToString(", ") { "${it.eventType} at ${clock(it.at)}" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Null, zero or negative input gives a dash. Otherwise seconds are scaled to milliseconds and
 * formatted in the default time zone, so 3600 reads "01:00" when that zone is UTC.
 */
private fun clock(epochSeconds: Long?): String =
    if (epochSeconds == null || epochSeconds <= 0) "—" else
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))
