// Stand-in for MapLibre Android's camera API (the real SDK's renderer cannot load here): a camera
// is a target and a zoom; updates compute the new camera from the map's view size.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Mercator
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

data class CameraPosition(val target: LatLng?, val zoom: Double)

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the box and takes the largest zoom at which it fits the view inside [padding] px. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val spanX = Mercator.x(bounds.longitudeEast) - Mercator.x(bounds.longitudeWest)
        val spanY = Mercator.y(bounds.latitudeSouth) - Mercator.y(bounds.latitudeNorth)
        val width = max(1, map.viewWidth - 2 * padding).toDouble()
        val height = max(1, map.viewHeight - 2 * padding).toDouble()
        val scale = min(width / max(spanX, 1e-9), height / max(spanY, 1e-9)) / Mercator.TILE_SIZE
        val zoom = (ln(scale) / ln(2.0)).coerceIn(0.0, MapLibreMap.MAX_ZOOM)
        CameraPosition(
            Mercator.latLng(
                (Mercator.x(bounds.longitudeEast) + Mercator.x(bounds.longitudeWest)) / 2,
                (Mercator.y(bounds.latitudeSouth) + Mercator.y(bounds.latitudeNorth)) / 2,
            ),
            zoom,
        )
    }
}
