package com.gallenia.tag.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gallenia.tag.R

@Composable
private fun GameOverOverlay(onPlayAgain: () -> Unit, onLeave: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description marks the emblem as decorative for accessibility services.
        Image(painterResource(R.drawable.art_emblem), null, modifier = Modifier.size(96.dp))
        Text("Game over", color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Text("Upload your log and see the results.", color = Color.LightGray)
        Spacer(Modifier.height(16.dp))
        Button(onPlayAgain, modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(stringResource(R.string.lbl_play_again))
        }
        TextButton(onLeave) { Text(stringResource(R.string.lbl_leave)) }
    }
}

@Composable
private fun OutOverlay(onLeave: () -> Unit) {
    // The ARGB alpha byte 0xE6 leaves the overlay mostly opaque, so the screen beneath shows
    // through only faintly.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xE612161D)) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("You're out", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text("Better luck next round.", color = Color.LightGray)
            TextButton(onLeave) { Text(stringResource(R.string.lbl_leave)) }
        }
    }
}


/**
 * Negative input shows as 00:00, and minutes never roll into hours: 3725 gives "62:05".
 */
private fun formatCountdown(s: Long): String = s.coerceAtLeast(0).let { "%02d:%02d".format(it / 60, it % 60) }

/**
 * A null time shows "--:--". Negative input clamps to zero, and the hour field appears only from
 * 3600 up: 3725 gives "1:02:05", 125 gives "02:05".
 */
private fun formatGameClock(left: Long?): String {
    if (left == null) return "--:--"
    val s = left.coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}
