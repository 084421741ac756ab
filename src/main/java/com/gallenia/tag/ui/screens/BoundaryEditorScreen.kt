/*
 * Lets the user define a play-area polygon on a MapLibre map, either by tapping vertices or by
 * searching a town and picking a result, then save it. UI state comes from BoundaryEditorViewModel
 * as one state object; map taps, search input, result picks and the tool buttons all go back to
 * the view model as calls. The map is created imperatively inside AndroidView, and its MapView,
 * MapLibreMap and "You" marker are kept in remembered holders that the LaunchedEffects read. Those
 * effects push the view model's preview GeoJSON and vertex list into two GeoJSON sources created
 * when the style loads, move the location marker and fit the camera to a picked boundary. When the
 * state reports saved, onDone is invoked.
 */
package com.gallenia.tag.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.gallenia.tag.AppGraph
import com.gallenia.tag.viewmodel.BoundaryEditorViewModel
import com.gallenia.tag.viewmodel.GeoPoint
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

@Composable
fun BoundaryEditorScreen(onDone: () -> Unit) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // initializer only runs the first time and later recompositions reuse the same view model.
    val vm: BoundaryEditorViewModel = viewModel(
        factory = viewModelFactory {
            initializer { BoundaryEditorViewModel(AppGraph.geocodingApi, AppGraph.locationProvider) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so state read here may lag until the
    // screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The view model receives true if either fine or coarse location was granted, so approximate
    // location alone is enough to proceed.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        vm.onLocationPermission(
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true,
        )
    }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Only fine location is checked here, so a user who earlier granted coarse location alone
        // is asked again through the launcher, whose callback then reports true.
        if (granted) vm.onLocationPermission(true)
        else permLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    // Keyed on saved, so onDone fires when the flag becomes true; a false value on the first run
    // does nothing.
    LaunchedEffect(state.saved) {
        if (state.saved) onDone()
    }

    // These holders live across recompositions; because mapLibre is state, effects that read it
    // can be keyed on it and rerun once the map is ready.
    val mapView = remember { mutableStateOf<MapView?>(null) }
    val mapLibre = remember { mutableStateOf<MapLibreMap?>(null) }
    val meMarker = remember { mutableStateOf<Marker?>(null) }
    // Makes sure the camera jumps to the user only on the first location fix, not on every later
    // update.
    val followedMe = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    // MapView needs its lifecycle methods called before it can render; here they
                    // are driven once when the view is created rather than from the host
                    // lifecycle.
                    onCreate(null)
                    onStart()
                    onResume()
                    mapView.value = this
                    // The map arrives asynchronously; until this callback runs, mapLibre stays
                    // null and the effects below skip their work.
                    getMapAsync { map ->
                        mapLibre.value = map
                        // The sources must exist before the effects below look them up by id; if
                        // the style is still loading, their getSourceAs calls return null and the
                        // updates are skipped.
                        map.setStyle(Style.Builder().fromUri("asset://style_osm.json")) { style ->
                            // Preview polygon fill + outline.
                            style.addSource(GeoJsonSource(PREVIEW_SOURCE, emptyFeatureCollection()))
                            // The fill is added before the outline so the line draws on top of it.
                            style.addLayer(
                                FillLayer("preview-fill", PREVIEW_SOURCE).withProperties(
                                    PropertyFactory.fillColor(Color.parseColor("#3393C5FD")),
                                ),
                            )
                            style.addLayer(
                                LineLayer("preview-line", PREVIEW_SOURCE).withProperties(
                                    PropertyFactory.lineColor(Color.parseColor("#FF93C5FD")),
                                    PropertyFactory.lineWidth(2f),
                                ),
                            )
                            // Manually-placed vertex dots.
                            style.addSource(GeoJsonSource(POINTS_SOURCE, emptyFeatureCollection()))
                            // The vertex circles are added last so they draw above both the fill
                            // and the outline.
                            style.addLayer(
                                CircleLayer("preview-points", POINTS_SOURCE).withProperties(
                                    PropertyFactory.circleColor(Color.parseColor("#FF93C5FD")),
                                    PropertyFactory.circleRadius(6f),
                                    PropertyFactory.circleStrokeColor(Color.WHITE),
                                    PropertyFactory.circleStrokeWidth(2f),
                                ),
                            )
                            // This sets the starting view before any location fix or search result
                            // is available.
                            map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(LatLng(49.8, 15.0), 6.0),
                            )
                        }
                        // Returning true marks the click as handled; each tap appends one vertex
                        // in the view model, which then updates vertices and the preview.
                        map.addOnMapClickListener { ll ->
                            vm.addVertex(ll.latitude, ll.longitude)
                            true
                        }
                    }
                }
            },
        )

        // BoundaryEditorMapDisposer receives both holders and supplies the result DisposableEffect
        // needs when the screen leaves composition.
        DisposableEffect(Unit) { BoundaryEditorMapDisposer(mapView, mapLibre) }

        // Marker at the user's current location (centre once on first fix unless a search boundary is shown).
        LaunchedEffect(mapLibre.value, state.myLat, state.myLon) {
            val lat = state.myLat
            val lon = state.myLon
            // If the map is not ready yet this run is skipped; reading mapLibre above keys the
            // effect on it, so it runs again once the map is ready.
            val map = mapLibre.value ?: return@LaunchedEffect
            if (lat != null && lon != null) {
                val ll = LatLng(lat, lon)
                // The marker is added on the first fix only and moved on later fixes, so at most
                // one "You" marker exists.
                if (meMarker.value == null) {
                    meMarker.value = map.addMarker(MarkerOptions().position(ll).title("You"))
                } else {
                    meMarker.value!!.position = ll
                }
                // For example, the first fix with no searched boundary moves the camera to zoom 14
                // and sets followedMe; a second fix only moves the marker, and a fix that arrives
                // after a boundary was picked never moves the camera.
                if (!followedMe.value && state.searchedPolygon == null) {
                    followedMe.value = true
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14.0))
                }
            }
        }

        // Push preview shape + vertex dots.
        LaunchedEffect(state.previewGeoJson, state.vertices) {
            // Keyed only on the preview and vertices, so changes made before the map or style is
            // ready are not pushed until one of these values changes again.
            val map = mapLibre.value ?: return@LaunchedEffect
            val style = map.style ?: return@LaunchedEffect
            // A null preview clears the polygon layers by sending an empty collection instead of
            // leaving the old shape on screen.
            style.getSourceAs<GeoJsonSource>(PREVIEW_SOURCE)
                ?.setGeoJson(state.previewGeoJson ?: emptyFeatureCollection())
            style.getSourceAs<GeoJsonSource>(POINTS_SOURCE)
                ?.setGeoJson(pointsFeatureCollection(state.vertices))
        }

        // Fit the camera to a freshly-picked search boundary.
        LaunchedEffect(state.searchedPolygon) {
            // The fit uses the preview GeoJSON from the same state snapshot as the new
            // searchedPolygon; with no map yet, or bounds that cannot be read, no camera move
            // happens.
            val map = mapLibre.value ?: return@LaunchedEffect
            val bounds = boundsOf(state.previewGeoJson) ?: return@LaunchedEffect
            // The 80 is padding in pixels around the fitted bounds.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
        }

        // Top: search card and results.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 4.dp) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Play area", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Tap the map to draw, or search a town.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = state.searchQuery,
                            onValueChange = { vm.onSearchQueryChange(it) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Town or city") },
                            singleLine = true,
                        )
                        // The button is disabled while a search runs, and its label is swapped for
                        // a small spinner.
                        Button(
                            onClick = { vm.onSearch() },
                            enabled = !state.isSearching,
                        ) {
                            if (state.isSearching) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text("Search")
                            }
                        }
                    }
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            // Picking a result passes that result to onPickResult; the list is hidden whenever
            // results are empty.
            if (state.results.isNotEmpty()) {
                Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 4.dp) {
                    LazyColumn(Modifier.padding(vertical = 4.dp)) {
                        items(state.results) { r ->
                            TextButton(onClick = { vm.onPickResult(r) }, modifier = Modifier.fillMaxWidth()) {
                                Text(r.displayName, modifier = Modifier.padding(horizontal = 8.dp))
                            }
                        }
                    }
                }
            }
        }

        // Bottom: tools + save.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(16.dp),
            shape = MaterialTheme.shapes.medium,
            tonalElevation = 4.dp,
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Points: ${state.vertices.size}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The button is enabled by myLat alone, but the click also checks myLon and
                    // does nothing if either is null or the map isn't ready.
                    OutlinedButton(
                        onClick = {
                            val map = mapLibre.value ?: return@OutlinedButton
                            val lat = state.myLat
                            val lon = state.myLon
                            if (lat != null && lon != null) {
                                map.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 15.0),
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = state.myLat != null,
                    ) { Text("My location", maxLines = 2, softWrap = true) }
                    // Clear calls clearDrawing and Remove calls undo; both stay disabled while
                    // there are no vertices.
                    OutlinedButton(
                        onClick = { vm.clearDrawing() },
                        modifier = Modifier.weight(1f),
                        enabled = state.vertices.isNotEmpty(),
                    ) { Text("Clear", maxLines = 2, softWrap = true) }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { vm.undo() },
                        modifier = Modifier.weight(1f),
                        enabled = state.vertices.isNotEmpty(),
                    ) { Text("Remove", maxLines = 2, softWrap = true) }
                    // Whether saving is allowed is decided entirely by the view model's canUse
                    // flag.
                    Button(
                        onClick = { vm.onUseArea() },
                        modifier = Modifier.weight(1f),
                        enabled = state.canUse,
                    ) { Text("Save", maxLines = 2, softWrap = true) }
                }
            }
        }
    }
}

/**
 * The ids must match between addSource in the style callback and getSourceAs in the update effect.
 */
private const val POINTS_SOURCE = "editor-points"
private const val PREVIEW_SOURCE = "editor-preview"

/**
 * Sent whenever a source should show nothing, both when the style is first built and when there is
 * no preview.
 */
private fun emptyFeatureCollection(): String = """{"type":"FeatureCollection","features":[]}"""

/**
 * Builds one GeoJSON Point feature per vertex, keeping the list order; an empty list gives the
 * same output as emptyFeatureCollection.
 */
private fun pointsFeatureCollection(points: List<GeoPoint>): String {
    val features = JsonArray()
    points.forEach { p ->
        features.add(
            JsonObject().apply {
                addProperty("type", "Feature")
                add("geometry", JsonObject().apply {
                    addProperty("type", "Point")
                    add("coordinates", JsonArray().apply {
                        // GeoJSON puts longitude first, so a point with lat 50.1 and lon 14.4
                        // becomes coordinates [14.4, 50.1].
                        add(p.lon)
                        add(p.lat)
                    })
                })
                // An empty properties object is written because a GeoJSON Feature carries a
                // properties member even when it has no data.
                add("properties", JsonObject())
            },
        )
    }
    return JsonObject().apply {
        addProperty("type", "FeatureCollection")
        add("features", features)
    }.toString()
}

/**
 * Reads the input as a bare geometry object, not a Feature or FeatureCollection, and takes the
 * first array under coordinates as the outer ring of a Polygon.
 */
private fun boundsOf(geoJson: String?): LatLngBounds? {
    if (geoJson.isNullOrBlank()) return null
    return try {
        val ring = JsonParser.parseString(geoJson).asJsonObject
            .getAsJsonArray("coordinates")[0].asJsonArray
        val b = LatLngBounds.Builder()
        ring.forEach { pt ->
            val a = pt.asJsonArray
            // Each position is [lon, lat], so the indices are swapped to build LatLng; a ring
            // [[14,50],[15,51]] gives bounds from lat 50, lon 14 to lat 51, lon 15.
            b.include(LatLng(a[1].asDouble, a[0].asDouble))
        }
        b.build()
    } catch (_: Throwable) {
        null
    }
}
