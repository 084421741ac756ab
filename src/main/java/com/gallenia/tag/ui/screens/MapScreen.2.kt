package com.gallenia.tag.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

@Composable
fun MapScreen(
    onNavigateToSettings: () -> Unit,
    onNavigateToProfile: () -> Unit,
    viewModel: MapViewModel = hiltViewModel(),
    tagViewModel: TagViewModel = hiltViewModel()
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var playerMarkers by remember { mutableStateOf<List<org.maplibre.android.annotations.Marker>>(emptyList()) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    var maplibreMap by remember { mutableStateOf<MapLibreMap?>(null) }
    var myLocationMarker by remember { mutableStateOf<Marker?>(null) }
    var circleLayer by remember { mutableStateOf<CircleLayer?>(null) }
    var hasAutoFitted by remember { mutableStateOf(false) }

    // checkAnchorHealth also runs on every ON_START, so on first display it can run twice.
    LaunchedEffect(Unit) {
        // viewModel.acquireLocationUpdates() and refreshHeading() are fired from LifecycleEventEffect
        viewModel.checkAnchorHealth()
    }

    // Re-fetch on every foreground return; location updates only when permission is held.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Location updates start only with fine-location permission granted, while the heading
        // refresh below runs either way.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.acquireLocationUpdates()
        }
        viewModel.refreshHeading()
        viewModel.checkAnchorHealth()
    }

    // Stop compass and location updates when the screen stops
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // These undo what ON_START acquired, so each stop/start cycle leaves one active set of
        // updates.
        viewModel.releaseHeading()
        viewModel.releaseLocationUpdates()
    }

    // Rebuild player markers when feed changes
    LaunchedEffect(uiState.feedPlayers) {
        // Until getMapAsync delivers a map there is nothing to draw on and this run is skipped;
        // markers appear on the next feedPlayers change.
        val map = maplibreMap ?: return@LaunchedEffect
        // Old markers go first so each player keeps one marker; playerMarkers holds only markers
        // added here.
        playerMarkers.forEach { map.removeMarker(it) }

        val newMarkers = uiState.feedPlayers.map { player ->
            val pos = LatLng(player.lat, player.lng)
            map.addMarker(
                MarkerOptions()
                    .position(pos)
                    .title(player.displayName ?: player.username ?: "")
            )
        }
        // Kept so the next run can remove exactly these markers.
        playerMarkers = newMarkers
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // MapLibre map
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    mapView = this
                    getMapAsync { map ->
                        maplibreMap = map
                        val styleUrl = "https://api.maptiler.com/maps/streets-v2/style.json?key={{:MAPTILER_KEY}}"
                        // Sources and layers can only be added once the style has loaded, so
                        // everything below waits for this callback.
                        map.setStyle(Style.Builder().fromUrl(styleUrl)) { style ->
                            // Add boundary source/layers if data exists
                            uiState.boundaryGeoJson?.let { geoJsonStr ->
                                if (geoJsonStr.isNotBlank()) {
                                    // The id "boundary-source" links both boundary layers; style
                                    // ids must be unique, so this runs once per loaded style.
                                    val src = GeoJsonSource("boundary-source", geoJsonStr)
                                    style.addSource(src)
                                    // Alpha 0x33 (51 of 255, about 20%) keeps the fill
                                    // translucent; the outline below is opaque.
                                    style.addLayer(
                                        FillLayer("boundary-fill", "boundary-source").withProperties(
                                            PropertyFactory.fillColor(Color.parseColor("#3393C5FD"))
                                        )
                                    )
                                    style.addLayer(
                                        LineLayer("boundary-line", "boundary-source").withProperties(
                                            PropertyFactory.lineColor(Color.parseColor("#FF93C5FD")),
                                            PropertyFactory.lineWidth(2f)
                                        )
                                    )
                                }
                            }

                            // Add live-location circles layer
                            val initJson = feedFeatureCollection(emptyList())
                            // Starts as an empty collection so the circle layer exists before any
                            // feed data.
                            val feedSrc = GeoJsonSource("feed-source", initJson)
                            style.addSource(feedSrc)
                            // The fixed 20 px radius holds only until the first camera idle, when
                            // applyCircleRadius recomputes it.
                            val cl = CircleLayer("feed-circles", "feed-source").withProperties(
                                PropertyFactory.circleColor(Color.parseColor("#FFEF5350")),
                                PropertyFactory.circleOpacity(0.30f),
                                PropertyFactory.circleStrokeColor(Color.parseColor("#FFEF5350")),
                                PropertyFactory.circleStrokeWidth(2f),
                                PropertyFactory.circleRadius(20f)
                            )
                            style.addLayer(cl)
                            // Kept in state so the camera-idle listener can reach the layer.
                            circleLayer = cl

                            // Re-apply radius when camera idles (zoom changed)
                            map.addOnCameraIdleListener {
                                // Reads uiState at idle time, so the current feed is used.
                                applyCircleRadius(map, circleLayer, uiState.feedPlayers)
                            }
                        }
                        map.uiSettings.apply {
                            isLogoEnabled = false
                            isAttributionEnabled = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
