/*
 * Renders the entry screen where the player picks one of three modes, or resumes or leaves a game
 * held in the session. A SessionViewModel built from the shared repository exposes a session flow
 * that this composable collects, and a refresh is requested once on entry. When the flow holds a
 * session, a card shows its game id and role with Resume and Leave buttons. Leaving stops the
 * location broadcast service before calling the model. Navigation is left to the caller through
 * onModeSelected, which receives a plain mode string, and onResume.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenia.tag.AppGraph
import com.gallenia.tag.R
import com.gallenia.tag.service.LocationBroadcastService
import com.gallenia.tag.viewmodel.SessionViewModel

/** Pick Civilian, Mafia, or Observer — or resume an in-progress game. */
@Composable
fun ModeSelectScreen(
    onModeSelected: (mode: String) -> Unit,
    onResume: () -> Unit,
) {
    // The factory runs only when the current ViewModelStoreOwner has no SessionViewModel yet;
    // otherwise the existing instance is reused across recompositions.
    val model: SessionViewModel = viewModel(
        factory = viewModelFactory { initializer { SessionViewModel(AppGraph.repository) } },
    )
    // Collection happens only while the lifecycle is at least STARTED, and each new value
    // recomposes the screen.
    val session by model.session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition; its outcome reaches the UI only through the session flow.
    LaunchedEffect(Unit) { model.refresh() }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.art_emblem),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
            )
            Text("Mafia Tag", style = MaterialTheme.typography.headlineLarge)
            Text(
                "v0.1.0.53 · build 2026-09-23 13:24",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.secondary,
            )
            Image(
                painter = painterResource(R.drawable.art_deco),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.7f),
            )
            Text("Choose your mode", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            // The resume card appears only while the collected session is non-null.
            if (session != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 4.dp,
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Game in progress", style = MaterialTheme.typography.titleMedium)
                        // Smart casting does not apply to a delegated property, so the earlier
                        // null check cannot narrow session and each read needs the assertion.
                        Text("${session!!.gameId} · ${session!!.role}")
                        Button(onClick = onResume, modifier = Modifier.fillMaxWidth()) {
                            Text("Resume")
                        }
                        // The card goes away only when the session flow later emits null, not at
                        // the moment of the click.
                        TextButton(
                            onClick = {
                                LocationBroadcastService.stop(context)
                                model.leave()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Leave game") }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // The caller receives exactly "civilian", "mafia" or "observer" and must recognise
            // these strings.
            Button(
                onClick = { onModeSelected("civilian") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Civilian") }
            Button(
                onClick = { onModeSelected("mafia") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Mafia") }
            OutlinedButton(
                onClick = { onModeSelected("observer") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Observer") }
        }
    }
}
