/*
 * Runs the in-game map screen. A MapViewModel built from AppGraph supplies one UI state, and the
 * screen reads it to request permissions, start or stop LocationBroadcastService, and drive a
 * MapLibre MapView with Compose overlays on top. The MapView is created once inside AndroidView.
 * Its map, own-position marker, feed circle layer and observer markers are held in remembered
 * refs, which the LaunchedEffects below update when their state keys change. Players get a "You"
 * marker and feed circles sized by zoom, while observers get bitmap pins for participants and
 * boundary events; helpers at the end build the GeoJSON strings, pin bitmaps and clock text those
 * effects and panels use.
 */
package com.gallenia.tag.ui.screens
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.gallenia.tag.AppGraph
import com.gallenia.tag.R
import com.gallenia.tag.data.model.FeedPlayer
import com.gallenia.tag.data.model.ObserverBoundaryEvent
import com.gallenia.tag.data.model.ObserverFeedPlayer
import com.gallenia.tag.service.LocationBroadcastService
import com.gallenia.tag.viewmodel.BoundaryBounds
import com.gallenia.tag.viewmodel.MapUiState
import com.gallenia.tag.viewmodel.MapViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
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
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Game map screen: sets up the view model and permissions, shows the map with the
 * player and observer markers, and draws the HUD, controls and end-of-game overlays.
 */
@Composable
fun MapScreen(onLeave: () -> Unit, onSeeResults: () -> Unit) {
    // The initializer runs only when the owner has no MapViewModel stored yet; later
    // recompositions get the same instance, so the AppGraph dependencies are wired once per owner.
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
    // The State object is kept as well as delegated because StatusPanelContent and RespawnContent
    // take it and read its value themselves.
    val uiState = vm.state.collectAsStateWithLifecycle()
    // Every read of state goes through uiState, so code that runs later, such as onStyleLoaded and
    // the camera-idle listener, sees the value current at that moment rather than one captured at
    // composition.
    val state by uiState
    val context = LocalContext.current

    // Players (civilian/mafia) broadcast their location; civilians may play over SMS.
    val isPlayer = state.role == "civilian" || state.role == "mafia"
    val isCivilian = state.role == "civilian"
    // Only civilians can use SMS; a mafia player whose transport is "sms" is still treated as not
    // using SMS here.
    val smsTransport = isCivilian && state.transport == "sms"
    // These checks are not remembered, so each recomposition re-reads the granted state and picks
    // up a grant made in the system dialog.
    val hasSendSms = ContextCompat.checkSelfPermission(
        context, Manifest.permission.SEND_SMS
    ) == PackageManager.PERMISSION_GRANTED
    val hasReceiveSms = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECEIVE_SMS
    ) == PackageManager.PERMISSION_GRANTED
    // Relaunches whenever a recomposition sees RECEIVE_SMS change, keeping the view model's copy
    // in step with the system grant.
    LaunchedEffect(hasReceiveSms) { vm.setReceiveSmsGranted(hasReceiveSms) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fineGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Either location permission counts, so a user who allows only approximate location still
        // reports true.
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
        // A grant that already exists is reported before any dialog, so the service effect below
        // can start without waiting for a launcher result.
        if (hasFine || hasCoarse) {
            vm.onLocationPermissionResult(true)
        }

        val perms = mutableListOf<String>()
        // Both location permissions are requested together so the dialog can offer precise or
        // approximate; neither is requested when either is already held.
        if (!hasFine && !hasCoarse) {
            perms += Manifest.permission.ACCESS_FINE_LOCATION
            perms += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that it is
        // never requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        // SEND_SMS is requested only for SMS-transport civilians and RECEIVE_SMS only for
        // observers; mafia and non-SMS civilians ask for neither.
        if (smsTransport && !hasSendSms) perms += Manifest.permission.SEND_SMS
        if (state.role == "observer" &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.RECEIVE_SMS
        }
        // The launcher starts only when something is missing, so a user holding everything sees no
        // dialog and gets no callback.
        if (perms.isNotEmpty()) {
            permissionLauncher.launch(perms.toTypedArray())
        }
    }

    // Game over counts as paused, so the broadcast service also stops when a game ends.
    val paused = state.isPaused || state.isGameOver
    // The service runs only while permission is held, the role is a player and play is not paused;
    // a change in any key re-evaluates this, and observers always take the stop branch.
    LaunchedEffect(state.hasPermission, isPlayer, paused) {
        if (state.hasPermission && isPlayer && !paused) {
            LocationBroadcastService.start(context)
        } else {
            LocationBroadcastService.stop(context)
        }
    }

    // These refs outlive recomposition and are shared by the AndroidView factory, the effects and
    // the click handlers; each stays null or empty until the map or its layer exists.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val markerRef = remember { mutableStateOf<Marker?>(null) }
    val feedLayerRef = remember { mutableStateOf<CircleLayer?>(null) }
    // The own-position and observer-bounds effects share this flag, so the camera moves by itself
    // at most once per screen instance, whichever effect gets there first.
    val centeredOnce = remember { mutableStateOf(false) }
    val observerMarkersRef = remember { mutableStateOf<List<Marker>>(emptyList()) }

    // The style callback: the session boundary as fill + outline, the feed source and its circle
    // layer (kept for applyCircleRadius), and the camera-idle listener that rescales the circles.
    fun onStyleLoaded(map: MapLibreMap, feedLayerRef: MutableState<CircleLayer?>, style: Style) {
        // Add boundary source/layers if data exists
        state.boundaryGeoJson?.let { geoJsonStr ->
            if (geoJsonStr.isNotBlank()) {
                // The boundary comes from boundaryGeoJson as held when the style finishes loading;
                // null or blank adds neither source nor layers. The line layer is added after the
                // fill, so the outline draws on top.
                style.addSource(GeoJsonSource(BOUNDARY_SOURCE, geoJsonStr))
                style.addLayer(
                    FillLayer("boundary-fill", BOUNDARY_SOURCE).withProperties(
                        PropertyFactory.fillColor(AndroidColor.parseColor("#3393C5FD"))
                    )
                )
                style.addLayer(
                    LineLayer("boundary-line", BOUNDARY_SOURCE).withProperties(
                        PropertyFactory.lineColor(AndroidColor.parseColor("#FF93C5FD")),
                        PropertyFactory.lineWidth(2f)
                    )
                )
            }
        }

        // Add live-location circles layer
        // Starts from the feed polled so far (empty at first), so a poll that came before the
        // style is drawn too.
        style.addSource(GeoJsonSource(FEED_SOURCE, feedFeatureCollection(state.feedPlayers)))
        // This layer is added after the boundary layers, so circles draw above the boundary. The
        // fixed radius of 20 holds until applyCircleRadius finds a player with radiusMeters.
        val feedLayer = CircleLayer(FEED_LAYER, FEED_SOURCE).withProperties(
            PropertyFactory.circleColor(AndroidColor.parseColor("#FFEF5350")),
            PropertyFactory.circleOpacity(0.30f),
            PropertyFactory.circleStrokeColor(AndroidColor.parseColor("#FFEF5350")),
            PropertyFactory.circleStrokeWidth(2f),
            PropertyFactory.circleRadius(20f)
        )
        style.addLayer(feedLayer)
        // Stored so that the feed effect and the camera-idle listener resize this same layer
        // object.
        feedLayerRef.value = feedLayer

        // Re-apply radius when camera idles (zoom changed)
        map.addOnCameraIdleListener {
            // Reads the state at idle time, so the current feed is used.
            applyCircleRadius(map, feedLayerRef.value, state.feedPlayers)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    // The MapView is driven to resumed right away because nothing here ties it to
                    // the host lifecycle; the disposer below runs the matching teardown.
                    onCreate(null)
                    onStart()
                    onResume()
                    mapViewRef.value = this
                    // Map and style load asynchronously, and mapRef is set before the style is
                    // ready. Effects that need the style therefore check map.style or the feed
                    // source themselves.
                    getMapAsync { map ->
                        mapRef.value = map
                        map.setStyle(Style.Builder().fromUri("asset://style_osm.json")) { style ->
                            onStyleLoaded(map, feedLayerRef, style)
                        }
                    }
                }
            }
        )

        // The four corners use one drawable mirrored by HudCorner; the top pair pads by the status
        // bar and the bottom pair by the navigation bar.
        HudCorner(Alignment.TopStart, false, false, true)
        HudCorner(Alignment.TopEnd, true, false, true)
        HudCorner(Alignment.BottomStart, false, true, false)
        HudCorner(Alignment.BottomEnd, true, true, false)

        // Tears the MapView down in the reverse order of the factory calls, then clears the refs so
        // pending effects and click handlers stop using a map that has left composition.
        DisposableEffect(Unit) { MapScreenMapDisposer(mapViewRef, mapRef) }

        // Reading mapRef here, during composition, keys this effect on the map too, so a fix that
        // arrived before getMapAsync set mapRef is drawn once the map is ready.
        LaunchedEffect(mapRef.value, state.lat, state.lon) {
            val map = mapRef.value
            val lat = state.lat
            val lon = state.lon
            // Nothing happens until both a position and the map exist; the effect relaunches when
            // either changes.
            if (lat != null && lon != null && map != null) {
                // Observers never get a "You" marker. Because this return comes before
                // centeredOnce is set, the boundary effect below is left to frame their camera.
                if (state.role == "observer") return@LaunchedEffect
                val position = LatLng(lat, lon)
                val existing = markerRef.value
                // The first position creates the marker; later ones move that same marker instead
                // of adding more.
                if (existing == null) {
                    markerRef.value = map.addMarker(
                        MarkerOptions().position(position).title("You")
                    )
                } else {
                    existing.position = position
                }
                // Zooms to level 15 only on the first position, so later updates don't pull the
                // camera back after the user pans.
                if (!centeredOnce.value) {
                    centeredOnce.value = true
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0))
                }
            }
        }

        // Reading mapRef.value during composition makes the map one of the effect's keys, so
        // bounds that arrive before the map are applied once it is ready.
        val mapForBoundary = mapRef.value
        LaunchedEffect(mapForBoundary, state.boundaryBounds, state.role) {
            val map = mapRef.value ?: return@LaunchedEffect
            val bounds = state.boundaryBounds
            // Only observers are framed on the boundary; 80 is the padding in pixels around the
            // box spanned by the two corners.
            if (bounds != null && state.role == "observer" && !centeredOnce.value) {
                centeredOnce.value = true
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

        // If the style or the feed source is not ready yet, this update is dropped here;
        // onStyleLoaded starts the feed source from the feed polled by then.
        LaunchedEffect(state.feedPlayers) {
            // Relaunched for each new feed list: the source's GeoJSON is replaced whole, then the
            // circle radius is recomputed for the current camera.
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
            // The whole marker set is rebuilt on each change: old markers are removed through the
            // references kept in observerMarkersRef, then new ones are added and stored back at
            // the end.
            observerMarkersRef.value.forEach { map.removeMarker(it) }
            val markers = mutableListOf<Marker>()
            // Players first, then boundary events.
            state.observerPlayers.forEach { entry ->
                val plat = entry.lat
                val plon = entry.lon
                // Entries missing either coordinate get no marker.
                if (plat != null && plon != null) {
                    // The label falls back from a non-blank displayName to the first six
                    // characters of playerId, then to "?"; a blank name with playerId "abcdef1234"
                    // gives "abcdef".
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
            // Boundary events use the eye drawable. A null eventType titles the marker "boundary"
            // but passes an empty label, so pinBitmap draws the icon without text.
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
            // Gets the State and mapRef rather than plain values, so the panel reads the current
            // state itself and its bounds button can move the live map.
            StatusPanelContent(vm, hasReceiveSms, smsTransport, hasSendSms, uiState, mapRef)
        }

        // The SMS trace panel appears only for observers or SMS-transport civilians, and only
        // while diagnostics are on and the trace has at least one line.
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
        // The coordinates captured in onClick are the ones from this composition; a newer position
        // recomposes the screen and replaces the handler.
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
            // The bottom column stacks, in order, the error, the Tag button for civilians who are
            // not paused, and the leave controls.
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
                        Button(
                            onClick = onLeave,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Back to menu")
                        }
                        // Stops the service here, before leaveGame and onLeave, rather than
                        // relying on the state-keyed service effect above.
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
                // formatGameClock shows --:-- while secondsRemaining is null.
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
            // The respawn notice shows while respawnUntil is set; its countdown reads
            // respawnSecondsLeft.
            if (state.respawnUntil != null) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    RespawnContent(vm, uiState)
                }
            }
        }

        // Game over takes precedence: a player who is both out and at game over sees only the
        // game-over overlay. Every exit stops the broadcast service first, and only the leave
        // paths also call leaveGame.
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
 * Sources and layers are looked up by these string ids, so onStyleLoaded and the feed effect must
 * use the same constants for getSourceAs to find the feed source.
 */
private const val FEED_SOURCE = "feed-source"
private const val FEED_LAYER = "feed-circles"
private const val OBSERVER_SOURCE = "observer-source"
private const val OBSERVER_LAYER = "observer-symbols"
private const val BOUNDARY_SOURCE = "boundary-source"
private const val OBSERVER_BOUNDARY_SOURCE = "observer-boundary-source"
private const val OBSERVER_BOUNDARY_LAYER = "observer-boundary-symbols"
/**
 * The icon names are written into each observer feature's icon property by the feature-collection
 * builders; OBSERVER_ICON_PX sets the square size used by drawableToBitmap.
 */
private const val OBSERVER_ICON_CIVILIAN = "observer-civilian"
private const val OBSERVER_ICON_MAFIA = "observer-mafia"
private const val OBSERVER_ICON_BOUNDARY = "observer-boundary"
private const val OBSERVER_ICON_PX = 72

@Composable
private fun StatusPanelContent(
    model: MapViewModel,
    relayPermissionGranted: Boolean,
    smsTransportEnabled: Boolean,
    smsPermissionGranted: Boolean,
    uiState: State<MapUiState>,
    mapRef: MutableState<MapLibreMap?>,
) {
    // Each line reads uiState.value, so the panel recomposes with the current state; the role
    // prints "?" while it is null.
    Column(
        modifier              = Modifier.padding(12.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        Text(
            text  = "Role: ${uiState.value.role ?: "?"}",
            style = MaterialTheme.typography.bodyMedium,
        )
        uiState.value.displayName?.takeIf { it.isNotBlank() }
            ?.let { name ->
                Text(
                    text  = "You: $name",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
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
        // For mafia the count is the size of the feed list, including entries that have no
        // position.
        if (uiState.value.role == "mafia") {
            Text(
                text  = "Civilians visible: ${uiState.value.feedPlayers.size}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Shown only while permission is held and no position has arrived; without permission the
        // line stays hidden.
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
            TextButton(onClick = model::syncNow) {
                Text("Upload Pending Logs", style = MaterialTheme.typography.labelSmall)
            }
        }

        // The button calls toggleDiagnostics. The block below appears while showDiagnostics is
        // set, and the SMS log panel in MapScreen uses the same flag.
        TextButton(onClick = model::toggleDiagnostics) {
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
            if (uiState.value.role != "observer") {
                Text(
                    text  = "Log entries: ${uiState.value.logEntries}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Observer SMS relay counters and relay health.
            if (uiState.value.role == "observer") {
                // Shows the received, forwarded and queued relay counts as the view model reports
                // them.
                Text(
                    text  = "Relay: ${uiState.value.relayReceived} in · " +
                        "${uiState.value.relayForwarded} out · " +
                        "${uiState.value.relayPending} queued",
                    style = MaterialTheme.typography.labelSmall,
                )
                // relayPermissionGranted is the RECEIVE_SMS check made in MapScreen.
                if (!relayPermissionGranted) {
                    Text(
                        text  = "SMS permission missing — the relay cannot work.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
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
            // A missing gateway is checked first, so a game without a relay number reports that
            // even when SMS permission is also missing.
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
            TextButton(onClick = { fitBounds(b, mapRef) }) {
                Text("Use boundary bounds", style = MaterialTheme.typography.labelSmall)
            }
        }

        // Offline-map status, with a retry while it is "not saved".
        uiState.value.offlineMapStatus?.let { status ->
            Text(
                text  = "Offline map: $status",
                style = MaterialTheme.typography.bodySmall,
            )
            // Retry is offered only for the exact status text "not saved"; any other status is
            // only displayed.
            if (status == "not saved") {
                TextButton(onClick = model::saveOfflineArea) {
                    Text("Retry saving offline map", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Animates the camera to show the whole boundary; does nothing while the map isn't ready. */
private fun fitBounds(bounds: BoundaryBounds, mapState: MutableState<MapLibreMap?>) {
    // Two opposite corners are enough, since the builder takes the smallest box containing them;
    // 80 is the padding in pixels.
    val map = mapState.value ?: return
    val latLngBounds = LatLngBounds.Builder()
        .include(LatLng(bounds.minLat, bounds.minLon))
        .include(LatLng(bounds.maxLat, bounds.maxLon))
        .build()
    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80))
}

/** Animates the camera to the given position at street-level zoom. */
private fun centerOn(lat: Double, lon: Double, mapState: MutableState<MapLibreMap?>) {
    // Uses zoom 16, against the 15 used by automatic centering and the Recenter button.
    mapState.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16.0))
}

/** Respawn countdown content. */
@Composable
private fun RespawnContent(viewModel: MapViewModel, uiState: State<MapUiState>) {
    Column(modifier = Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Shows the mafia art for mafia and the civilian art for any other role, null included.
        Image(
            painter = painterResource(
                if (uiState.value.role == "mafia") R.drawable.art_mafia else R.drawable.art_civilian,
            ),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        // formatCountdown clamps negatives, so an overdue respawn shows 00:00.
        Text(
            "Respawning — back in ${formatCountdown(uiState.value.respawnSecondsLeft)}",
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Text(
            "You're hidden. Stay inside the boundary.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        // remember keeps one function reference per view model, so the TextButton gets the same
        // onClick across recompositions.
        val respawnNow = remember(viewModel) { viewModel::respawnNow }
        TextButton(onClick = respawnNow) { Text("Dev: respawn now") }
    }
}

/** Full-screen game-over overlay. */
@Composable
private fun GameOverOverlay(onSeeResults: () -> Unit, onLeave: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xF012161D)) {
        GameOverOverlayContent(onSeeResults = onSeeResults, onLeave = onLeave)
    }
}

@Composable
private fun GameOverOverlayContent(onSeeResults: () -> Unit, onLeave: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.art_emblem), null, modifier = Modifier.size(96.dp))
        Text("Game over", color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Text("Upload your log and see the results.", color = Color.LightGray)
        Spacer(Modifier.height(16.dp))
        // The primary button, labelled with lbl_play_again, calls onSeeResults; the text button
        // below calls onLeave.
        Button(onSeeResults, modifier = Modifier.padding(horizontal = 24.dp)) {
            Text(stringResource(R.string.lbl_play_again))
        }
        TextButton(onLeave) { Text(stringResource(R.string.lbl_leave)) }
    }
}

@Composable
private fun OutOverlay(onLeave: () -> Unit) {
    // Unlike the game-over overlay, this one offers only leaving, with no results path.
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xE612161D)) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("You're out", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Text("Better luck next round.", color = Color.LightGray)
            TextButton(onLeave) { Text(stringResource(R.string.lbl_leave)) }
        }
    }
}


/**
 * Minutes are not carried into hours: 75 gives "01:15" and 3700 gives "61:40".
 */
private fun formatCountdown(s: Long): String = s.coerceAtLeast(0).let { "%02d:%02d".format(it / 60, it % 60) }

/**
 * Hours appear only when nonzero: 3725 gives "1:02:05", 125 gives "02:05", a negative value gives
 * "00:00" and null gives "--:--".
 */
private fun formatGameClock(left: Long?): String {
    if (left == null) return "--:--"
    val s = left.coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/** Pin icon size and the height reserved for its label above it, in pixels. */
private const val PlayerPinSize = 96
/**
 * The 44-pixel band above the icon holds the 32-pixel label drawn at baseline 32 in pinBitmap.
 */
private const val PlayerPinSpacing = 44

// Renders a drawable into a 72x72 bitmap; an empty bitmap if the drawable is missing.
private fun drawableToBitmap(context: Context, @DrawableRes resId: Int): Bitmap {
    // The bitmap is created before the lookup so that a missing drawable still returns a blank
    // bitmap of the same size instead of null.
    val bmp = createBitmap(OBSERVER_ICON_PX, OBSERVER_ICON_PX)
    val drawable =
        ContextCompat.getDrawable(context, resId) ?: return bmp
    val canvas = Canvas(bmp)
    // A Drawable paints into its bounds, which start empty, so without setBounds nothing would be
    // drawn.
    drawable.setBounds(0, 0, OBSERVER_ICON_PX, OBSERVER_ICON_PX)
    drawable.draw(canvas)
    return bmp
}

@Composable
private fun BoxScope.HudCorner(
    alignment: Alignment,
    flipX: Boolean,
    flipY: Boolean,
    top: Boolean
) {
    Image(
        painter = painterResource(R.drawable.art_hud_corner),
        contentDescription = null,
        modifier = Modifier
            .align(alignment)
            .windowInsetsPadding(
                if (top) WindowInsets.statusBars else WindowInsets.navigationBars
            )
            .padding(10.dp)
            .graphicsLayer {
                // A negative scale mirrors the image about its center, so one corner drawable
                // serves all four corners; the layer wraps only the sized image, so the padding
                // and insets are not flipped.
                scaleX = if (flipX) -1f else 1f
                scaleY = if (flipY) -1f else 1f
            }
            .size(28.dp),
        alpha = 0.9f
    )
}

private fun pinBitmap(context: Context, @DrawableRes iconRes: Int, label: String): Bitmap {
    // Black bold text centered on its x, with a white shadow layer that rings the letters so they
    // stand out from the tiles under the pin.
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.BLACK
        textSize = 32f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(5f, 0f, 0f, AndroidColor.WHITE)
    }
    // Example: a 200-pixel label gives width 224 and the icon spans x 64 to 160; a 60-pixel label
    // gives max(96, 84) = 96, so the icon fills the width.
    val labelWidth = if (label.isBlank()) 0f else textPaint.measureText(label)
    val width = max(PlayerPinSize, labelWidth.toInt() + 24).coerceAtLeast(64)
    // A blank label drops the text band, giving a 96 by 96 bitmap with the icon at the top.
    val iconTop = if (label.isBlank()) 0 else PlayerPinSpacing
    val height = iconTop + PlayerPinSize
    val bitmap = createBitmap(width, height)
    val canvas = Canvas(bitmap)

    if (label.isNotBlank()) {
        // The x is width / 2 because the paint is center-aligned; baseline 32 keeps the text
        // inside the 44-pixel band above the icon.
        canvas.drawText(label, width / 2f, 32f, textPaint)
    }

    // If the drawable is missing, the bitmap holds only the label, or nothing for a blank label.
    val drawable = ContextCompat.getDrawable(context, iconRes)
    drawable?.setBounds(
        (width - PlayerPinSize) / 2,
        iconTop,
        (width + PlayerPinSize) / 2,
        iconTop + PlayerPinSize
    )
    drawable?.draw(canvas)
    return bitmap
}

/** GeoJSON points for feed players with a known position, carrying their radius when set. */
private fun feedFeatureCollection(players: List<FeedPlayer>): String {
    // GeoJSON positions are longitude first, hence lon before lat below. Players lacking either
    // coordinate are skipped, and an empty list yields a FeatureCollection with an empty features
    // array, which clears the feed source.
    val features = JsonArray()
    for (p in players) {
        val lat = p.lat ?: continue
        val lon = p.lon ?: continue
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", p.playerId)
                // radiusMeters is left out when null rather than written as null, so
                // applyCircleRadius and the feature see the same set of radii.
                if (p.radiusMeters != null) addProperty("radiusMeters", p.radiusMeters)
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Observer: every participant with valid lat/lon; name = displayName, else first 6 of playerId.
private fun observerFeatureCollection(players: List<ObserverFeedPlayer>): String {
    val features = JsonArray()
    for (p in players) {
        val lat = p.lat ?: continue
        val lon = p.lon ?: continue
        // Uses the same name fallback as the observer markers in MapScreen: non-blank displayName,
        // then six characters of playerId, then "?".
        val name = p.displayName?.takeIf { it.isNotBlank() } ?: p.playerId?.take(6) ?: "?"
        // Any role other than "mafia", null included, gets the civilian icon.
        val icon = if (p.role == "mafia") OBSERVER_ICON_MAFIA else OBSERVER_ICON_CIVILIAN
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", p.playerId)
                addProperty("role", p.role)
                addProperty("name", name)
                addProperty("icon", icon)
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Observer: boundary-violation markers (position + event label).
private fun observerBoundaryFeatureCollection(events: List<ObserverBoundaryEvent>): String {
    val features = JsonArray()
    for (e in events) {
        val lat = e.lat ?: continue
        val lon = e.lon ?: continue
        // A null or blank eventType both become "boundary" here, whereas the marker effect in
        // MapScreen keeps a blank one as its title.
        val etype = e.eventType?.takeIf { it.isNotBlank() } ?: "boundary"
        features.add(JsonObject().apply {
            addProperty("type", "Feature")
            add("geometry", JsonObject().apply {
                addProperty("type", "Point")
                add("coordinates", JsonArray().apply {
                    add(lon)
                    add(lat)
                })
            })
            add("properties", JsonObject().apply {
                addProperty("playerId", e.playerId)
                addProperty("name", etype)
                addProperty("icon", OBSERVER_ICON_BOUNDARY)
            })
        })
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

// Scale the circle layer's pixel radius so that a feed player's radiusMeters
// renders at the correct on-screen size for the current camera zoom + center latitude.
// Uses the *largest* radius among feed players.
private fun applyCircleRadius(
    mapLibreMap: MapLibreMap?,
    layer: CircleLayer?,
    players: List<FeedPlayer>
) {
    // Example: a largest radius of 100 m at the equator at zoom 15 gives metersPerPixel =
    // 156543.03392 / 32768 ≈ 4.78, so radiusPx ≈ 20.9; at latitude 60, cos is 0.5, giving about
    // 2.39 m/px and ≈ 41.9 px.
    if (mapLibreMap == null || layer == null) return
    // With no radii in the feed, the layer keeps whatever radius it last had, which is 20 right
    // after the style loads.
    val maxR = players.mapNotNull { it.radiusMeters }.maxOrNull() ?: return
    val camPos = mapLibreMap.cameraPosition // current camera state: zoom and center target
    val lat = camPos.target?.latitude ?: return // latitude at the center of the camera
    // The ground distance covered by one pixel shrinks away from the equator,
    // so the conversion needs the latitude the camera is centered on.

    // Standard Web Mercator relation:
    //   metersPerPixel = 156543.03392 * cos(latitude) / 2^zoom
    val metersPerPixel = 156543.03392 * cos(Math.toRadians(lat)) / 2.0.pow(camPos.zoom)
    // Clamped to 6 to 400 pixels: 100 m at zoom 5 at the equator is about 4892 m/px, giving 0.02
    // px, which is raised to 6 so the circle stays visible.
    val radiusPx = (maxR / metersPerPixel).toFloat().coerceIn(6f, 400f)
    layer.setProperties(PropertyFactory.circleRadius(radiusPx))
}
