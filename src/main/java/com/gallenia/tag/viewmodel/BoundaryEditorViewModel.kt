/*
 * Holds the play-area editor's UI state in a StateFlow and turns either drawn vertices or a picked
 * town result into a GeoJSON Polygon. Location values from the provider update myLat/myLon from
 * init onward. start() is called only from onLocationPermission(true), and stop() is called in
 * onCleared. Adding a vertex drops a picked polygon, and picking a result drops drawn vertices.
 * onSearch runs the geocoding call off the main thread and reports empty, network and other
 * failures through error. onUseArea publishes the chosen polygon to PlayAreaDraft and sets saved.
 */
package com.gallenia.tag.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.gallenia.tag.data.PlayAreaDraft
import com.gallenia.tag.data.location.LocationProvider
import com.gallenia.tag.data.remote.GeocodingApi
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Play-area editor. The host can either search for a town boundary by name
 * (via [GeocodingApi]) or draw an area by adding vertices. Either way, the
 * result is a GeoJSON `Polygon` published to [PlayAreaDraft].
 */
class BoundaryEditorViewModel(
    private val geocoding: GeocodingApi,
    private val locationProvider: LocationProvider
) : ViewModel() {

    private val _state = MutableStateFlow(BoundaryEditorUiState())
    val state: StateFlow<BoundaryEditorUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Null locations are skipped, so the last known position stays in state rather than
            // being cleared.
            locationProvider.location.collect { location ->
                if (location != null) {
                    _state.update { it.copy(myLat = location.latitude, myLon = location.longitude) }
                }
            }
        }
    }

    /**
     * Starts location updates once the caller confirms location permission.
     */
    fun onLocationPermission(granted: Boolean) {
        // On denial nothing is started, and myLat/myLon keep whatever they held.
        if (!granted) return
        locationProvider.refreshLastKnown()
        locationProvider.start(4_000)
    }

    override fun onCleared() {
        locationProvider.stop()
    }

    // --- Drawing

    fun addVertex(lat: Double, lon: Double) {
        // With two vertices previewGeoJson stays null; the third vertex yields a closed ring of
        // four positions.
        _state.update { state ->
            val vertices = state.vertices + GeoPoint(lat, lon)
            // Drawing replaces any picked town, so the preview JSON reflects the drawn shape;
            // previewGeoJson stays null until the third point.
            state.copy(
                vertices = vertices,
                searchedPolygon = null,
                previewGeoJson = polygonFrom(vertices)?.toString(),
                error = null
            )
        }
    }

    fun undo() {
        _state.update { state ->
            val vertices = state.vertices.dropLast(1)
            // Undo on an empty list leaves it empty, and it never restores a searchedPolygon
            // cleared by addVertex.
            state.copy(vertices = vertices, previewGeoJson = polygonFrom(vertices)?.toString())
        }
    }

    fun clearDrawing() {
        // searchedPolygon is left untouched here.
        _state.update { it.copy(vertices = emptyList(), previewGeoJson = null, error = null) }
    }

    // --- Search

    fun onSearchQueryChange(value: String) {
        _state.update { it.copy(searchQuery = value, error = null) }
    }

    fun onSearch() {
        // The query is trimmed first, so " a " counts as one character and is rejected.
        val query = _state.value.searchQuery.trim()
        if (query.length < 2) {
            _state.update { it.copy(error = "Type at least two characters") }
            return
        }
        // isSearching is set before launching, and every outcome below resets it to false.
        _state.update { it.copy(isSearching = true, error = null) }
        viewModelScope.launch {
            try {
                val results = withContext(Dispatchers.IO) { geocoding.searchTown(query) }
                _state.update {
                    it.copy(
                        isSearching = false,
                        results = results,
                        error = if (results.isEmpty()) "No town boundary found" else null
                    )
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception so network failures get their
                // own message.
                _state.update { it.copy(isSearching = false, error = "Can't reach the search service") }
            } catch (e: Exception) {
                _state.update { it.copy(isSearching = false, error = e.message ?: "Search failed") }
            }
        }
    }

    /**
     * Picking replaces the drawing and hides the result list in one update.
     */
    fun onPickResult(result: GeocodingApi.TownResult) {
        _state.update {
            it.copy(
                searchedPolygon = result.polygon,
                previewGeoJson = result.polygon.toString(),
                vertices = emptyList(),
                results = emptyList(),
                error = null
            )
        }
    }

    // --- Confirm

    fun onUseArea() {
        val state = _state.value
        // Three or more drawn vertices take precedence over a searched polygon.
        val polygon = when {
            state.vertices.size >= 3 -> polygonFrom(state.vertices)
            state.searchedPolygon != null -> state.searchedPolygon
            else -> null
        }
        if (polygon == null) {
            _state.update { it.copy(error = "Draw at least three points or pick a town") }
            return
        }
        // saved is set only after the polygon has been handed to PlayAreaDraft.
        PlayAreaDraft.set(polygon)
        _state.update { it.copy(saved = true) }
    }

    /** GeoJSON Polygon from drawn vertices, closing the ring. Null if < 3 points. */
    private fun polygonFrom(vertices: List<GeoPoint>): JsonObject? {
        if (vertices.size < 3) return null
        val ring = JsonArray()
        // GeoJSON positions are longitude then latitude, and the first point is appended again to
        // close the ring, so n vertices give n+1 positions.
        vertices.forEach { ring.add(JsonArray().apply { add(it.lon); add(it.lat) }) }
        vertices.first().let { first -> ring.add(JsonArray().apply { add(first.lon); add(first.lat) }) }
        return JsonObject().apply {
            addProperty("type", "Polygon")
            // Polygon coordinates are a list of rings; only the outer ring is written.
            add("coordinates", JsonArray().apply { add(ring) })
        }
    }
}
