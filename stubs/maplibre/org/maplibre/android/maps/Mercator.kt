// Stand-in helper for the MapLibre Android stand-in (the real SDK's renderer cannot load here):
// Web Mercator on a 512 px tile, used for the camera, taps and offline tile counts.
package org.maplibre.android.maps

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh

internal object Mercator {
    const val TILE_SIZE = 512.0
    private const val MAX_LAT = 85.05112878

    /** Longitude as a fraction of the world's width, 0 at -180. */
    fun x(lon: Double): Double = (lon + 180.0) / 360.0

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    fun y(lat: Double): Double {
        val s = sin(Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT)))
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }

    fun latLng(x: Double, y: Double): LatLng =
        LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360.0 - 180.0)
}

/** The number of tiles at [zoom] that cover [bounds]. */
internal fun tileCount(bounds: LatLngBounds, zoom: Int): Long {
    val n = 1 shl zoom
    fun tile(fraction: Double) = (fraction * n).toLong().coerceIn(0L, n - 1L)
    val columns = tile(Mercator.x(bounds.longitudeEast)) - tile(Mercator.x(bounds.longitudeWest)) + 1
    val rows = tile(Mercator.y(bounds.latitudeSouth)) - tile(Mercator.y(bounds.latitudeNorth)) + 1
    return columns * rows
}
