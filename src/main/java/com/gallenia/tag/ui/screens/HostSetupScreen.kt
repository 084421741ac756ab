/*
 * Shows the host's game-setup form and hands each field edit and the create click to
 * HostSetupViewModel, which owns the form state and the chosen play area. The screen reads two
 * flows from the model, state and playArea, and redraws from them. Navigation leaves the screen
 * only through its three callbacks. While state.isCreating is true, every input and button is
 * disabled and the create button shows a spinner. When state.created turns true, the screen first
 * acknowledges this to the model and then calls onCreated.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenia.tag.AppGraph
import com.gallenia.tag.viewmodel.HostSetupViewModel

/** Game duration, SMS relay and play area. */
@Composable
fun HostSetupScreen(
    onBack: () -> Unit,
    onChoosePlayArea: () -> Unit,
    onCreated: () -> Unit,
) {
    // The factory runs only when no model exists yet for this owner, so the repository is passed
    // once and the form survives recomposition and configuration changes.
    val model: HostSetupViewModel = viewModel(
        factory = viewModelFactory {
            initializer { HostSetupViewModel(AppGraph.repository) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and the values resume from the
    // model's current state.
    val state by model.state.collectAsStateWithLifecycle()
    val playArea by model.playArea.collectAsStateWithLifecycle()
    // The effect is keyed on the flag, so it runs again each time created changes, and only a true
    // value acts on it. Telling the model the event was handled before navigating consumes the
    // one-shot signal on this screen.
    LaunchedEffect(state.created) {
        if (state.created) {
            model.onCreatedHandled()
            onCreated()
        }
    }
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Host a game", style = MaterialTheme.typography.headlineSmall)
            Text(
                "You are the host and the observer: you'll see the referee map and relay SMS.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each field is controlled, so it shows only the text the model stores, and any edit
            // the model rejects or rewrites appears as the model leaves it. The number keyboard is
            // only a hint: pasted or non-digit text still reaches onDurationChange.
            OutlinedTextField(
                value = state.durationMinutes,
                onValueChange = model::onDurationChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
                label = { Text("Game duration (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = state.updateIntervalMinutes,
                onValueChange = model::onIntervalChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
                label = { Text("Position update interval (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = state.respawnCooldownMinutes,
                onValueChange = model::onCooldownChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
                label = { Text("Respawn cooldown (minutes)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The phone keyboard type also only hints at input and does not restrict it.
            OutlinedTextField(
                value = state.smsRelayNumber,
                onValueChange = model::onRelayChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
                label = { Text("Host phone number (SMS relay)") },
                supportingText = { Text("Messages addressed #84532 are forwarded to you.") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )

            Text("Play area", style = MaterialTheme.typography.labelLarge)
            // A null playArea means nothing has been picked yet, and the text then warns that the
            // default area is in use.
            Text(
                if (playArea == null) "Default test area (Prague) — choose your own for a real game."
                else "Custom area selected.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The map picker lives behind onChoosePlayArea, and this screen learns the result only
            // through the model's playArea flow.
            OutlinedButton(
                onClick = onChoosePlayArea,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
            ) { Text("Choose play area (map)") }

            // The error line appears only when the model holds a message, directly above the
            // create button.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

            // Disabling the button while isCreating stops repeated clicks from starting a second
            // create request.
            Button(
                onClick = model::onCreateClicked,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCreating,
            ) {
                if (state.isCreating) {
                    // The 20 dp spinner takes the place of the label so the button keeps roughly
                    // its size during creation.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else Text("Create game")
            }
            // Back is disabled during creation, so the user cannot leave while a request is in
            // flight.
            TextButton(onClick = onBack, enabled = !state.isCreating) { Text("Back") }
        }
    }
}
