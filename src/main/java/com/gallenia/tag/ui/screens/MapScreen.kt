package com.gallenia.tag.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenia.tag.AppGraph
import com.gallenia.tag.R
import com.gallenia.tag.service.LocationBroadcastService
import com.gallenia.tag.viewmodel.MapViewModel
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Game map screen: sets up the view model and permissions, shows the map with the
 * player and observer markers, and draws the HUD, controls and end-of-game overlays.
 */
@Composable
fun MapScreen(onLeave: () -> Unit, onSeeResults: () -> Unit) {
    // The initializer runs only when no MapViewModel exists yet for this owner. The AppGraph
    // dependencies are therefore read once per view model, not on every recomposition.
    val vm: MapViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                MapViewModel(
                    AppGraph.locationProvider,
                    AppGraph.repository,
                    AppGraph.sessionLog,
                    AppGraph.notifier,
                    AppGraph.offlineMapCache,
                    AppGraph.smsSender,
                    AppGraph.relayQueue,
                    AppGraph.relayStats,
                    AppGraph.smsTrace
                )
            }
        }
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Players (civilian/mafia) broadcast their location; civilians may play over SMS.
    val smsHost = state.role == "civilian" || state.role == "mafia"
    // SMS transport applies only to civilians. A mafia player whose transport is "sms" is not
    // treated as an SMS sender.
    val isCivilian = state.role == "civilian"
    val smsTransport = isCivilian && state.transport == "sms"
    val hasSendSms = ContextCompat.checkSelfPermission(
        context, Manifest.permission.SEND_SMS
    ) == PackageManager.PERMISSION_GRANTED
    val hasReceiveSms = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECEIVE_SMS
    ) == PackageManager.PERMISSION_GRANTED
    // hasReceiveSms is recomputed on every composition, so this passes the new value on after a
    // grant is recomposed in.
    LaunchedEffect(hasReceiveSms) { vm.setReceiveSmsGranted(hasReceiveSms) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fineGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val anyGranted = fineGranted ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        vm.onLocationPermissionResult(anyGranted)
    }

    // Asks once for every permission the current role still lacks.
    LaunchedEffect(Unit) {
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Reporting an existing grant straight away means the view model does not wait on a dialog
        // that may never be shown for location.
        if (hasFine || hasCoarse) {
            vm.onLocationPermissionResult(true)
        }

        val perms = mutableListOf<String>()
        // Fine and coarse are requested together so the user can choose approximate location.
        // Coarse alone still counts as granted in the callback.
        if (!hasFine && !hasCoarse) {
            perms += Manifest.permission.ACCESS_FINE_LOCATION
            perms += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        if (smsTransport && !hasSendSms) perms += Manifest.permission.SEND_SMS
        if (state.role == "observer" &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.RECEIVE_SMS
        }
        // With nothing to request, the launcher is not started and its callback never fires.
        if (perms.isNotEmpty()) {
            permissionLauncher.launch(perms.toTypedArray())
        }
    }

    val paused = state.isPaused || state.isGameOver
    // The broadcast service runs only for civilians and mafia who have location permission while
    // the game is neither paused nor over. Any other combination stops it.
    LaunchedEffect(state.hasPermission, smsHost, paused) {
        if (state.hasPermission && smsHost && !paused) {
            LocationBroadcastService.start(context)
        } else {
            LocationBroadcastService.stop(context)
        }
    }

    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val markerRef = remember { mutableStateOf<Marker?>(null) }
    val feedLayerRef = remember { mutableStateOf<CircleLayer?>(null) }
    // One flag is shared by the player path and the observer path, so the camera moves on its own
    // only once. Later fixes and bounds updates leave the user's panning alone.
    val centeredOnce = remember { mutableStateOf(false) }
    val observerMarkersRef = remember { mutableStateOf<List<Marker>>(emptyList()) }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    // A MapView renders only after these lifecycle calls. The factory runs once
                    // per view, so they run once here rather than following the host lifecycle.
                    onCreate(null)
                    onStart()
                    onResume()
                    mapViewRef.value = this
                    // The callback is asynchronous, and mapRef stays null until it fires. Every
                    // effect below must therefore tolerate a missing map.
                    getMapAsync { map ->
                        mapRef.value = map
                        map.setStyle(Style.Builder().fromUri("asset://style_osm.json")) { style ->
                            onStyleLoaded(map, feedLayerRef, style)
                        }
                    }
                }
            }
        )

        HudCorner(Alignment.TopStart, false, false, true)
        HudCorner(Alignment.TopEnd, true, false, true)
        HudCorner(Alignment.BottomStart, false, true, false)
        HudCorner(Alignment.BottomEnd, true, true, false)

        // Clearing the refs on dispose stops pending effects and click handlers from using a map
        // that has left composition.
        DisposableEffect(Unit) {
            onDispose {
                mapRef.value = null
                mapViewRef.value = null
            }
        }

        // This effect is keyed only on the position. If a fix arrives before getMapAsync has set
        // mapRef, nothing is drawn until the next location change.
        LaunchedEffect(state.lat, state.lon) {
            val map = mapRef.value
            val lat = state.lat
            val lon = state.lon
            if (lat != null && lon != null && map != null) {
                // Observers get no "You" marker. Their camera is fitted to the boundary instead.
                if (state.role == "observer") return@LaunchedEffect
                val position = LatLng(lat, lon)
                val existing = markerRef.value
                // The first fix adds the marker, and later fixes move it, so only one "You" marker
                // ever exists.
                if (existing == null) {
                    markerRef.value = map.addMarker(
                        MarkerOptions().position(position).title("You")
                    )
                } else {
                    existing.position = position
                }
                if (!centeredOnce.value) {
                    centeredOnce.value = true
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0))
                }
            }
        }

        // Reading mapRef here, during composition, makes the map a key of the effect below. The
        // effect therefore runs again once getMapAsync delivers the map, even if the bounds
        // arrived first.
        val mapForBoundary = mapRef.value
        LaunchedEffect(mapForBoundary, state.boundaryBounds, state.role) {
            val map = mapRef.value ?: return@LaunchedEffect
            val bounds = state.boundaryBounds
            if (bounds != null && state.role == "observer" && !centeredOnce.value) {
                centeredOnce.value = true
                // The second argument to newLatLngBounds is the padding, in pixels, kept around
                // the boundary box.
                map.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.Builder()
                            .include(LatLng(bounds.minLat, bounds.minLon))
                            .include(LatLng(bounds.maxLat, bounds.maxLon))
                            .build(),
                        80
                    )
                )
            }
        }

        // If the style or the feed source is not ready yet, this update is dropped and nothing is
        // drawn until feedPlayers changes again.
        LaunchedEffect(state.feedPlayers) {
            mapRef.value?.let { map ->
                map.style?.let { style ->
                    style.getSourceAs<GeoJsonSource>(FEED_SOURCE)?.let { source ->
                        source.setGeoJson(feedFeatureCollection(state.feedPlayers))
                        applyCircleRadius(
                            mapRef.value,
                            feedLayerRef.value,
                            state.feedPlayers
                        )
                    }
                }
            }
        }

        LaunchedEffect(state.observerPlayers, state.observerBoundaryEvents) {
            val map = mapRef.value ?: return@LaunchedEffect
            // The observer markers are rebuilt from scratch on every change. The previous set is
            // removed first so that stale pins do not pile up.
            observerMarkersRef.value.forEach { map.removeMarker(it) }
            val markers = mutableListOf<Marker>()
            // Players first, then boundary events.
            state.observerPlayers.forEach { entry ->
                val plat = entry.lat
                val plon = entry.lon
                if (plat != null && plon != null) {
                    // The label falls back from a non-blank display name to the first 6 characters
                    // of the player id, then to "?". For example, a blank name with id "p1234567"
                    // gives "p12345".
                    val name = entry.displayName?.takeIf { it.isNotBlank() }
                        ?: entry.playerId?.take(6) ?: "?"
                    markers.add(
                        map.addMarker(
                            MarkerOptions()
                                .position(LatLng(plat, plon))
                                .title(name)
                                .icon(
                                    IconFactory.getInstance(context).fromBitmap(
                                        pinBitmap(
                                            context,
                                            if (entry.role == "mafia") R.drawable.art_mafia
                                            else R.drawable.art_civilian,
                                            name
                                        )
                                    )
                                )
                        )
                    )
                }
            }
            state.observerBoundaryEvents.forEach { event ->
                val lat = event.lat
                val lon = event.lon
                if (lat != null && lon != null) {
                    val title = event.eventType ?: "boundary"
                    markers.add(
                        map.addMarker(
                            MarkerOptions()
                                .position(LatLng(lat, lon))
                                .title(title)
                                .icon(
                                    IconFactory.getInstance(context).fromBitmap(
                                        pinBitmap(context, R.drawable.art_eye, event.eventType ?: "")
                                    )
                                )
                        )
                    )
                }
            }
            // This list is kept so the next run can remove exactly these markers.
            observerMarkersRef.value = markers
        }

        // Status panel.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(16.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 4.dp
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Role: ${state.role}", style = MaterialTheme.typography.titleSmall)
                if (smsTransport && !hasSendSms) {
                    Text("SMS sending not allowed", style = MaterialTheme.typography.bodySmall)
                }
                if (state.role == "observer" && !hasReceiveSms) {
                    Text("SMS receiving not allowed", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        if (state.showDiagnostics && state.smsTrace.isNotEmpty() &&
            (state.role == "observer" || smsTransport)
        ) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text("SMS log", style = MaterialTheme.typography.labelMedium)
                    state.smsTrace.forEach { line ->
                        Text(line, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        val playerLat = state.lat
        val playerLon = state.lon
        // The recenter action uses the position captured in this composition, and a new fix
        // recomposes it with fresh values.
        if (playerLat != null && playerLon != null && state.role != "observer") {
            Surface(
                onClick = {
                    mapRef.value?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(playerLat, playerLon), 15.0)
                    )
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp
            ) {
                Text("Recenter", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            state.error?.let { err ->
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 4.dp
                ) {
                    Text(
                        text = err,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
            // Only civilians can tag, and only while the game is not paused.
            if (isCivilian && !state.isPaused) {
                Button(
                    onClick = { vm.onTagClicked() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("Tag")
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Unlike Leave game, nothing on this path stops LocationBroadcastService,
                        // so broadcasting continues after returning to the menu.
                        Button(
                            onClick = onLeave,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Back to menu")
                        }
                        // The service is stopped before the view model forgets the game, so
                        // broadcasting does not continue for a game that has been left.
                        OutlinedButton(
                            onClick = {
                                LocationBroadcastService.stop(context)
                                vm.leaveGame()
                                onLeave()
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Leave game")
                        }
                    }
                    Text(
                        "Back to menu keeps you in the game; Leave game forgets it.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Center HUD: clock, boundary alert and respawn notice.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                tonalElevation = 4.dp
            ) {
                Text(
                    "Time left: ${formatGameClock(state.secondsRemaining)}",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            if (state.boundaryAlert) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Text("Boundary alert", modifier = Modifier.padding(12.dp))
                }
            }
            // Only the presence of respawnUntil is shown here, not how long remains.
            if (state.respawnUntil != null) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Text("Respawn", modifier = Modifier.padding(12.dp))
                }
            }
        }

        // Game over takes precedence, so the out overlay is never shown on top of it.
        if (state.isGameOver) {
            GameOverOverlay(
                onSeeResults = {
                    LocationBroadcastService.stop(context)
                    onSeeResults()
                },
                onLeave = {
                    LocationBroadcastService.stop(context)
                    vm.leaveGame()
                    onLeave()
                }
            )
        } else if (state.isOut) {
            OutOverlay(
                onLeave = {
                    LocationBroadcastService.stop(context)
                    vm.leaveGame()
                    onLeave()
                }
            )
        }

    }
}

/**
 * Only FEED_SOURCE is looked up in this file. It must match the source id that onStyleLoaded adds
 * to the style.
 */
private const val FEED_SOURCE = "feed-source"
private const val FEED_LAYER = "feed-circles"
private const val OBSERVER_SOURCE = "observer-source"
private const val OBSERVER_LAYER = "observer-symbols"
private const val BOUNDARY_SOURCE = "boundary-source"
private const val OBSERVER_BOUNDARY_SOURCE = "observer-boundary-source"
private const val OBSERVER_BOUNDARY_LAYER = "observer-boundary-symbols"
private const val OBSERVER_ICON_CIVILIAN = "observer-civilian"
private const val OBSERVER_ICON_MAFIA = "observer-mafia"
private const val OBSERVER_ICON_BOUNDARY = "observer-boundary"
private const val OBSERVER_ICON_PX = 72
