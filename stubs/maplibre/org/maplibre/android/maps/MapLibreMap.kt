// Stand-in for MapLibre Android's MapLibreMap (the real SDK's renderer cannot load here): it keeps
// the style, markers and camera it is given, turns taps into positions for the click listeners,
// and tells the idle listeners after each camera move.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.pow

class MapLibreMap internal constructor(private val view: MapView) {
    private val handler = Handler(Looper.getMainLooper())
    private val markerList = mutableListOf<Marker>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val markers: List<Marker> get() = markerList.toList()

    internal val viewWidth: Int get() = view.width
    internal val viewHeight: Int get() = view.height

    /** Loads the style on the main thread, then hands it to [callback]; a style that fails is logged. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val uri = checkNotNull(builder.uri) { "A style needs a uri" }
        handler.post {
            runCatching { Style.load(view.context, uri) }
                .onSuccess { loaded ->
                    style = loaded
                    callback.onStyleLoaded(loaded)
                }
                .onFailure { Log.e(TAG, "Style $uri failed to load", it) }
        }
    }

    fun addMarker(options: MarkerOptions): Marker = options.toMarker().also { markerList.add(it) }

    fun removeMarker(marker: Marker) {
        markerList.remove(marker)
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
        handler.post { idleListeners.toList().forEach { it.onCameraIdle() } }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        idleListeners.add(listener)
    }

    /** A tap at view pixel ([x], [y]), measured from the camera target at the view's centre. */
    internal fun click(x: Float, y: Float) {
        val world = Mercator.TILE_SIZE * 2.0.pow(cameraPosition.zoom)
        val target = cameraPosition.target ?: return
        val point = Mercator.latLng(
            Mercator.x(target.longitude) + (x - viewWidth / 2.0) / world,
            Mercator.y(target.latitude) + (y - viewHeight / 2.0) / world,
        )
        clickListeners.toList().firstOrNull { it.onMapClick(point) }
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    companion object {
        const val MAX_ZOOM = 25.5
        private const val TAG = "MapLibreMap"
    }
}
