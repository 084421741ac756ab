// Stand-in for MapLibre Android's MapView (the real SDK's renderer cannot load here): a plain
// Android view with no tiles drawn; it hands out its MapLibreMap and passes taps to it.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private val handler = Handler(Looper.getMainLooper())

    init {
        // A plain surface where the tiles would be.
        setBackgroundColor(Color.rgb(0xDD, 0xE3, 0xE8))
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /** The map is handed over on the main thread after this call returns, as MapLibre does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        handler.post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            map.click(event.x, event.y)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
