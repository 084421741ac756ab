/*
 * Screen state for editing a boundary, either drawn vertices or a searched polygon, plus search
 * results, status flags and an optional own position.
 */
package com.gallenia.tag.viewmodel

import com.google.gson.JsonObject
import com.gallenia.tag.data.remote.GeocodingApi

data class BoundaryEditorUiState(
    val vertices: List<GeoPoint> = emptyList(),
    val searchedPolygon: JsonObject? = null,
    val previewGeoJson: String? = null,
    val searchQuery: String = "",
    val results: List<GeocodingApi.TownResult> = emptyList(),
    val isSearching: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
    val myLat: Double? = null,
    val myLon: Double? = null,
) {
    /**
     * Three vertices are the fewest that enclose an area; a searched polygon alone also suffices.
     */
    val canUse: Boolean get() = vertices.size >= 3 || searchedPolygon != null
}
