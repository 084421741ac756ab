package com.gallenia.tag.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.gallenia.tag.R
import com.gallenia.tag.viewmodel.BoundaryBounds
import com.gallenia.tag.viewmodel.MapViewModel
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/** Animates the camera to show the whole boundary; does nothing while the map isn't ready. */
private fun fitBounds(bounds: BoundaryBounds, mapState: MutableState<MapLibreMap?>) {
    val map = mapState.value ?: return
    // Including both corners gives a box that covers the whole boundary; 80 is the padding in
    // pixels kept on each side of it.
    val latLngBounds = LatLngBounds.Builder()
        .include(LatLng(bounds.minLat, bounds.minLon))
        .include(LatLng(bounds.maxLat, bounds.maxLon))
        .build()
    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80))
}

/** Animates the camera to the given position at street-level zoom. */
private fun centerOn(lat: Double, lon: Double, mapState: MutableState<MapLibreMap?>) {
    // The safe call skips the move while the map is still null.
    mapState.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16.0))
}

/** Respawn countdown content. */
@Composable
private fun RespawnContent(viewModel: MapViewModel, uiState: State<MapUiState>) {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            painter = painterResource(
                if (uiState.value.role == "mafia") R.drawable.art_mafia else R.drawable.art_civilian,
            ),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        Text(
            "Respawning — back in ${formatCountdown(uiState.value.respawnSecondsLeft)}",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Text(
            "You're hidden. Stay inside the boundary.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        // Keyed on the view model, so the same click handler is reused across recompositions and
        // only rebuilt for a new view model.
        val respawnNow = remember(viewModel) { viewModel::skipCountdown }
        TextButton(onClick = respawnNow) { Text("Dev: respawn now") }
    }
}

/** Full-screen game-over overlay. */
@Composable
private fun GameOverOverlay(onSeeResults: () -> Unit, onLeave: () -> Unit) {
    // The alpha byte 0xF0 (240 of 255) leaves the map behind the overlay only faintly visible.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xF012161D)) {
        GameOverOverlayContent(onSeeResults = onSeeResults, onLeave = onLeave)
    }
}
