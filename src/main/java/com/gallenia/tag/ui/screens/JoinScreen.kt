/*
 * Shows a form for joining a game in the given mode, driven entirely by a JoinViewModel's state.
 * Each input sends its edits back through a view-model callback, and the collected state redraws
 * the form after every change. While a join is in progress, every field and both buttons are
 * disabled, and the join button shows a spinner instead of its label. The transport choice and the
 * host phone field appear only for civilians. A successful join calls onJoined once, from an
 * effect.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.gallenia.tag.AppGraph
import com.gallenia.tag.data.model.Transport
import com.gallenia.tag.viewmodel.JoinViewModel

/**
 * The caller owns navigation through onBack and onJoined. The mode string is shown in the heading
 * and handed to the view model.
 */
@Composable
fun JoinScreen(mode: String, onBack: () -> Unit, onJoined: () -> Unit) {
    // The factory runs only when no view model exists yet for this owner. Later recompositions
    // reuse the same instance, so a different mode passed in afterwards does not reach it.
    val vm: JoinViewModel = viewModel(
        factory = viewModelFactory {
            initializer { JoinViewModel(AppGraph.repository, mode) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and the last received state is read
    // in the meantime.
    val state by vm.state.collectAsStateWithLifecycle()

    // Navigate away once the join succeeded, then clear the flag.
    LaunchedEffect(state.joined) {
        // The effect is keyed on joined, so it reruns only when that value changes, and a run with
        // joined false does nothing.
        if (state.joined) { vm.onJoinedHandled(); onJoined() }
    }

    // The scaffold's inner padding is applied before the fixed 24dp, and verticalScroll comes
    // last, so the padded form scrolls when its content is taller than the screen.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Join as $mode", style = MaterialTheme.typography.headlineSmall)

            OutlinedTextField(
                value = state.gameId,
                onValueChange = vm::onGameIdChange,
                label = { Text("Game ID") },
                singleLine = true,
                enabled = !state.isJoining,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.displayName,
                onValueChange = vm::onDisplayNameChange,
                label = { Text("Your name") },
                supportingText = { Text("Shown to the other players") },
                singleLine = true,
                enabled = !state.isJoining,
                modifier = Modifier.fillMaxWidth(),
            )

            // Modes that are not civilian see only the game ID and name fields.
            if (state.isCivilian) {
                Text("Transport", style = MaterialTheme.typography.labelLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = state.transport == Transport.DATA,
                        onClick = { vm.onTransportChange(Transport.DATA) },
                        enabled = !state.isJoining,
                    )
                    Text("Data (internet)")
                    Spacer(Modifier.width(8.dp))
                    RadioButton(
                        selected = state.transport == Transport.SMS,
                        onClick = { vm.onTransportChange(Transport.SMS) },
                        enabled = !state.isJoining,
                    )
                    Text("SMS")
                }
                Text(
                    "SMS mode: your phone texts your location to the host \u2014 no data needed.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Switching back to Data hides this field, but nothing here clears phoneNumber, so
                // the typed number stays in state.
                if (state.transport == Transport.SMS) {
                    OutlinedTextField(
                        value = state.phoneNumber,
                        onValueChange = vm::onPhoneNumberChange,
                        label = { Text("Host's phone number") },
                        supportingText = { Text("Include the country code") },
                        singleLine = true,
                        enabled = !state.isJoining,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // A null error hides this text. Any message sits between the inputs and the join
            // button.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            // Disabling the button while isJoining is true keeps repeated taps from starting a
            // second join from here.
            Button(
                onClick = vm::onJoinClicked,
                enabled = !state.isJoining,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.isJoining) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Join")
                }
            }
            // Back is disabled during a join, so this button cannot leave the screen while a
            // request is running.
            TextButton(onClick = onBack, enabled = !state.isJoining) { Text("Back") }
        }
    }
}
