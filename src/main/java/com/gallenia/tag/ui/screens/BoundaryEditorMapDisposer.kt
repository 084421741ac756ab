/*
 * Tears down the boundary editor's map when its Compose DisposableEffect leaves the composition,
 * then forgets the map objects.
 */
package com.gallenia.tag.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class BoundaryEditorMapDisposer(
    private val mapViewRef: MutableState<MapView?>,
    private val mapRef: MutableState<MapLibreMap?>
) : DisposableEffectResult {
    override fun dispose() {
        // The view is paused, stopped and destroyed in that order; if no view was ever stored,
        // this whole step is skipped.
        mapViewRef.value?.run {
            onPause()
            onStop()
            onDestroy()
        }
        mapViewRef.value = null
        mapRef.value = null
    }
}
